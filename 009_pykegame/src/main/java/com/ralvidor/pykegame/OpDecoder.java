/*
 * Runs a scripted sequence one instruction at a time against a StageManager. dispatch reads an
 * opcode's operands from the shared stream and acts; dispatchWithArg is then polled for opcodes
 * that must wait. Most instant opcodes call processChunks straight away, while waiting ones leave
 * that to their wait method, which calls it once a condition holds, such as a sprite finishing, a
 * deadline passing or an actor going idle. Values stored in fields and in the manager's stateSlots
 * carry state from an opcode's start step to its wait step.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

/** Reads and executes script instructions. */
public class OpDecoder {
    /**
     * Operand source shared by every handler; each handler must consume exactly its operand bytes,
     * padding included, or the next opcode reads misaligned data.
     */
    BinaryStream stream;

    boolean flagA;
    boolean flagB;
    boolean flagC;
    boolean flagD;
    boolean flagE;
    boolean flagF;
    boolean flagG;

    int spanB;
    short eventId;
    int spanA;
    boolean spawnFlag;
    short targetId;
    short soundIndex;
    byte kind;
    /**
     * Four-byte actor kind key reused by every kind lookup and overwritten by readBytes.
     */
    byte[] kindBytes;
    short spawnY;
    short velocityY;
    int effectId;
    short waitUntil;
    short velocityX;
    short dialogArg;
    int count;
    int shakeAmount;
    int markerId;
    short spawnX;

    public OpDecoder() {
        kindBytes = new byte[4];
    }

    // Starts the instruction for the given opcode; unknown opcodes are ignored.
    public final void dispatch(int opcode, StageManager m) {
        // Opcodes with no case read nothing, so any operands they carry stay unread in the stream.
        switch (opcode) {
            case 0: opSetTimer(m); break;
            case 1: opSetScore(m); break;
            case 7: opStop(m); break;
            case 8: opSetFlag(m); break;
            case 9: opPlaySound(m); break;
            case 10: opSpawn(m); break;
            case 11: opCreatePlayer(m); break;
            case 18: opSwitchEvent(m); break;
            case 19: opSetLevelFlag(m); break;
            case 21: opShowDialog(m); break;
            case 23: opFocusOnKind(m); break;
            case 24: opFocusOnMarker(m); break;
            case 25: opSetMoveById(m); break;
            case 26: opSetSound(m); break;
            case 27: opPlayIndexed(m); break;
            case 30: opSetFlashFrames(m); break;
            case 31: opSelectByKind(m); break;
            case 32: opSetStates(m); break;
            case 33: opApplyEffect(m); break;
            case 37: opSetAction(m); break;
            case 38: opSetFollow(m); break;
            case 43: opSetStepMode(m); break;
            case 44: opSetDeadline(m); break;
            case 45: opNop(m); break;
            case 46: opFindActor(m); break;
            case 47: opFindActorById(m); break;
        }
    }

    // Checks whether a started instruction has finished and, if so, moves the script on.
    public final void dispatchWithArg(int opcode, StageManager m, int reserved) {
        // Only the eight waiting opcodes have cases; reserved is passed through, but no wait
        // method reads it.
        switch (opcode) {
            case 9: waitSound(m, reserved); break;
            case 10: waitSpawn(m, reserved); break;
            case 11: waitCreatePlayer(m, reserved); break;
            case 21: waitShowDialog(m, reserved); break;
            case 44: waitDeadline(m, reserved); break;
            case 45: waitLevelIdle(m, reserved); break;
            case 46: waitActorIdle(m, reserved); break;
            case 47: waitActorState(m, reserved); break;
        }
    }

    /**
     * Always writes the first four entries, so into must hold at least four bytes.
     */
    private void readBytes(byte[] into) {
        for (int i = 0; i < 4; i++) {
            into[i] = stream.readByte();
        }
    }

    public final void opSetTimer(StageManager m) {
        // Both shorts are read to keep the stream aligned; only markerId reaches setTimer.
        targetId = stream.readShort();
        markerId = stream.readShort();
        m.game.levelView.setTimer((short) markerId);
        m.processChunks();
    }

    public final void opSetScore(StageManager m) {
        // The unsigned 32-bit value is narrowed to int and passed to addShake.
        shakeAmount = (int) stream.readUnsignedInt();
        m.game.levelView.addShake((int) shakeAmount);
        m.processChunks();
    }

    public final void opStop(StageManager m) {
        m.game.soundManager.stopSound();
        m.processChunks();
    }

    public final void opSetFlag(StageManager m) {
        readBytes(kindBytes);
        Actor actor = m.game.levelView.findActorByKind(kindBytes);
        if (actor != null) {
            actor.marked = true;
        }
        m.processChunks();
    }

    public final void opPlaySound(StageManager m) {
        // Hands navigation to the second state slot; waitSound advances only once that slot
        // reports canAdvance, and closes it first.
        m.game.navigator.active = m.stateSlots.second;
    }

    public final void waitSound(StageManager m, int reserved) {
        if (m.stateSlots.second.canAdvance()) {
            m.stateSlots.second.close();
            m.processChunks();
        }
    }

    public final void opSpawn(StageManager m) {
        dialogArg = (short) stream.readUnsignedShort();
        // The second short is padding and is discarded.
        stream.readUnsignedShort();
        // waitSpawn then polls isPageEnd on this same slot before advancing.
        m.stateSlots.second.setValue((short) dialogArg);
    }

    public final void waitSpawn(StageManager m, int reserved) {
        if (m.stateSlots.second.isPageEnd()) {
            m.processChunks();
        }
    }

    public final void opCreatePlayer(StageManager m) {
        spawnX = (short) stream.readUnsignedShort();
        spawnY = (short) stream.readUnsignedShort();
        velocityX = stream.readShort();
        velocityY = stream.readShort();
        spawnFlag = (stream.readByte() != 0);
        kind = (byte) stream.readUnsignedByte();
        stream.readUnsignedShort();
        // sx is gameWidth minus 16, e.g. a width of 240 gives 224, and is passed as the second
        // argument below.
        int sx = m.game.gameWidth - 16;
        // The returned sprite replaces the second slot, which waitCreatePlayer polls until
        // isFinished.
        m.stateSlots.second = m.game.navigator.spawnSprite(
            (short) 8, (short) sx, (short) 3, (byte) kind, (short) 8,
            spawnX, spawnY, velocityX, velocityY, spawnFlag, true, false);
    }

    public final void waitCreatePlayer(StageManager m, int reserved) {
        if (m.stateSlots.second.isFinished()) {
            m.processChunks();
        }
    }

    public final void opSwitchEvent(StageManager m) {
        eventId = (short) stream.readUnsignedShort();
        stream.readUnsignedShort();
        // No processChunks here; what runs next is left to switchEvent, and opcode 18 has no wait
        // step.
        m.switchEvent(eventId);
    }

    public final void opSetLevelFlag(StageManager m) {
        flagE = (stream.readUnsignedByte() != 0);
        stream.readUnsignedByte();
        stream.readUnsignedShort();
        m.game.levelView.setPaused(flagE);
        m.processChunks();
    }

    public final void opShowDialog(StageManager m) {
        targetId = stream.readShort();
        flagD = (stream.readUnsignedByte() != 0);
        stream.readUnsignedByte();
        m.game.menuSystem.scheduleTransition(targetId, true, true);
        // The transition is scheduled either way; flagD then chooses between finishing the manager
        // at once and only checking whether it has finished.
        if (flagD) {
            m.finish();
        } else {
            m.checkFinished();
        }
    }

    public final void waitShowDialog(StageManager m, int reserved) {
        // Advances on the first poll, with no condition.
        m.processChunks();
    }

    public final void opFocusOnKind(StageManager m) {
        readBytes(kindBytes);
        count = stream.readInt();
        m.game.levelView.focusOnKind(kindBytes, (int) count);
        m.processChunks();
    }

    public final void opFocusOnMarker(StageManager m) {
        targetId = (short) stream.readUnsignedShort();
        markerId = (short) stream.readUnsignedShort();
        count = stream.readInt();
        m.game.levelView.focusOnMarker((short) markerId, (int) count);
        m.processChunks();
    }

    public final void opSetMoveById(StageManager m) {
        readBytes(kindBytes);
        targetId = stream.readShort();
        markerId = stream.readShort();
        Actor actor = m.game.levelView.findActorByKind(kindBytes);
        if (actor != null) {
            actor.setTarget((short) markerId);
        }
        m.processChunks();
    }

    public final void opSetSound(StageManager m) {
        soundIndex = stream.readShort();
        // The byte cast before the test does not change whether the value is zero.
        flagG = ((byte) stream.readUnsignedByte() != 0);
        stream.readUnsignedByte();
        m.game.levelView.setSound((int) soundIndex, flagG);
        m.processChunks();
    }

    public final void opPlayIndexed(StageManager m) {
        soundIndex = stream.readShort();
        stream.readUnsignedShort();
        m.game.levelView.playSound(soundIndex);
        m.processChunks();
    }

    public final void opSetFlashFrames(StageManager m) {
        m.game.levelView.setFlashFrames();
        m.processChunks();
    }

    public final void opSelectByKind(StageManager m) {
        readBytes(kindBytes);
        m.game.levelView.setSelectedByKind(kindBytes);
        m.processChunks();
    }

    public final void opSetStates(StageManager m) {
        eventId = (short) stream.readUnsignedShort();
        flagF = ((byte) stream.readUnsignedByte() != 0);
        stream.readUnsignedByte();
        m.setFlag(eventId, flagF);
        m.processChunks();
    }

    public final void opApplyEffect(StageManager m) {
        readBytes(kindBytes);
        effectId = (short) stream.readUnsignedShort();
        stream.readUnsignedShort();
        Actor actor = m.game.levelView.findActorByKind(kindBytes);
        if (actor != null) {
            actor.applyEffect(effectId);
        }
        m.processChunks();
    }

    public final void opSetAction(StageManager m) {
        readBytes(kindBytes);
        spanA = (short) stream.readUnsignedShort();
        spanB = (short) stream.readUnsignedShort();
        Actor actor = m.game.levelView.findActorByKind(kindBytes);
        if (actor != null) {
            actor.setAction((short) spanB);
        }
        m.processChunks();
    }

    public final void opSetFollow(StageManager m) {
        readBytes(kindBytes);
        targetId = stream.readShort();
        markerId = stream.readShort();
        Actor target = null;
        // A zero first kind byte means no target, so setFollow receives null.
        if (kindBytes[0] != 0) {
            target = m.game.levelView.findActorByKind(kindBytes);
        }
        m.game.levelView.setFollow(target, (int) markerId, -1);
        m.processChunks();
    }

    public final void opSetStepMode(StageManager m) {
        flagC = (stream.readUnsignedByte() != 0);
        flagA = (stream.readUnsignedByte() != 0);
        flagB = (stream.readUnsignedByte() != 0);
        stream.readUnsignedByte();
        // flagC picks enabling or disabling; flagA and flagB only matter when enabling.
        if (flagC) {
            m.game.stepMode.enable(flagA, flagB, false);
        } else {
            m.game.stepMode.disable();
        }
        m.processChunks();
    }

    public final void opSetDeadline(StageManager m) {
        // waitDeadline advances once elapsed is strictly greater; e.g. waitUntil 30 waits through
        // elapsed 30 and moves on at 31.
        waitUntil = (short) stream.readUnsignedShort();
        stream.readUnsignedShort();
    }

    public final void waitDeadline(StageManager m, int reserved) {
        if (m.elapsed > waitUntil) {
            m.processChunks();
        }
    }

    /**
     * Reads no operands; opcode 45's wait step, waitLevelIdle, holds the script until the camera
     * stops.
     */
    public final void opNop(StageManager m) {
        // intentionally empty
    }

    public final void waitLevelIdle(StageManager m, int reserved) {
        if (m.game.levelView.camera.isStopped()) {
            m.processChunks();
        }
    }

    public final void opFindActor(StageManager m) {
        readBytes(kindBytes);
        // May store null when no actor matches, in which case waitActorIdle moves on at once.
        m.stateSlots.first = m.game.levelView.findActorByKind(kindBytes);
    }

    public final void waitActorIdle(StageManager m, int reserved) {
        // A missing actor is treated as idle, so the script moves on instead of waiting.
        if (m.stateSlots.first == null) {
            m.processChunks();
            return;
        }
        if (!m.stateSlots.first.isBusy()) {
            m.processChunks();
        }
    }

    public final void opFindActorById(StageManager m) {
        readBytes(kindBytes);
        spanA = (short) stream.readUnsignedShort();
        // spanB picks the definition entry that waitActorState compares against.
        spanB = (short) stream.readUnsignedShort();
        m.stateSlots.first = m.game.levelView.findActorByKind(kindBytes);
    }

    public final void waitActorState(StageManager m, int reserved) {
        if (m.stateSlots.first == null) {
            m.processChunks();
        } else if (m.stateSlots.first.action == m.stateSlots.first.levelData.defs[spanB]) {
            m.processChunks();
        }
    }
}
