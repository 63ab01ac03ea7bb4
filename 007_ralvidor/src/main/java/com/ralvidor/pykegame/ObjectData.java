/*
 * Loads one object definition from the "obj" resource named by its id. The resource holds a header
 * of scalar fields, then partCount parts, each with fixed fields, a block of frame records that
 * are skipped, and subCount PlayerStats records. If loadResource returns null, the object keeps
 * only its id and default fields, with partCount 0 and parts null. clearParts drops the part and
 * sub arrays; ObjectCache calls it when it frees the entry.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataReader;

public class ObjectData
{
	public ObjectPart[] parts;
	public short objectId;
	public short flags;
	public short sizeX;
	public short sizeY;
	public int duration;
	public short layer;
	public byte kind;
	public short speed;
	public short weight;
	public short radius;
	public short group;
	public short mass;
	public short range;
	public short cooldown;
	public short partCount;

	/**
	 * Relies on partCount matching parts.length; after a null load partCount is 0, so the loop
	 * does not run.
	 */
	public void clearParts()
	{
		for (int i = 0; i < partCount; i++)
			parts[i].subs = null;
		parts = null;
	}

	public ObjectData(PykeGame game, short objectId)
	{
		this.objectId = objectId;

		DataReader reader = game.loadResource(objectId, "obj");
		if (reader == null)
			return;

		// The first unsigned short is read only to move past it.
		reader.readUnsignedShort();
		flags = reader.readUnsignedShort();
		sizeX = (short)reader.readShort();
		sizeY = (short)reader.readShort();
		// The unsigned 32-bit value is cast to int, so values above Integer.MAX_VALUE become
		// negative.
		duration = (int)reader.readUnsignedInt();
		layer = (short)reader.readShort();
		kind = (byte)reader.readByte();
		speed = (short)reader.readShort();
		weight = (short)reader.readShort();
		radius = (short)reader.readShort();
		group = (short)reader.readShort();
		mass = (short)reader.readShort();
		range = (short)reader.readShort();
		cooldown = (short)reader.readShort();
		partCount = (short)reader.readShort();
		parts = new ObjectPart[partCount];
		for (int i = 0; i < partCount; i++)
		{
			ObjectPart part = parts[i] = new ObjectPart();
			// Each part starts with five signed shorts that fill values, then three flag bytes in
			// which any nonzero byte means true.
			for (int j = 0; j < 5; j++)
				part.values[j] = (short)reader.readShort();
			part.solid = (reader.readByte() != 0);
			part.trigger = (reader.readByte() != 0);
			part.locked = (reader.readByte() != 0);
			part.ticks = reader.readInt();
			part.partKind = (byte)reader.readByte();
			part.lifetime = reader.readInt();
			part.active = (reader.readByte() != 0);
			part.delay = reader.readInt();
			part.frameCount = (short)reader.readShort();
			part.subCount = (short)reader.readShort();
			// subs stays null when subCount is 0, and the loop that fills subs then runs zero
			// times.
			if (part.subCount != 0)
				part.subs = new PlayerStats[part.subCount];
			else
				part.subs = null;
			// frame records are read and discarded
			for (int j = 0; j < part.frameCount; j++)
			{
				// Each skipped frame record is two shorts, 24 unsigned shorts, two bytes and an
				// int. All of them must be consumed so that the sub records after them are read
				// from the right place.
				reader.readShort();
				reader.readShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readUnsignedShort();
				reader.readByte();
				reader.readByte();
				reader.readInt();
			}
			for (int j = 0; j < part.subCount; j++)
			{
				// Sub fields are read in this fixed order: bonusScore and keyCount are 16-bit,
				// duration and maxCount are unsigned 32-bit cast to int, enabled is a final
				// nonzero test, and the rest are single bytes.
				PlayerStats sub = part.subs[j] = new PlayerStats();
				sub.hitPoints = (byte)reader.readByte();
				sub.jumpHeight = (byte)reader.readByte();
				sub.fireRate = (byte)reader.readByte();
				sub.nextLevel = (byte)reader.readByte();
				sub.armor = (byte)reader.readByte();
				sub.lives = (byte)reader.readByte();
				sub.power = (byte)reader.readByte();
				sub.gravity = (byte)reader.readByte();
				sub.rotation = (byte)reader.readByte();
				sub.bonusScore = (short)reader.readShort();
				sub.quality = (byte)reader.readByte();
				sub.duration = (int)reader.readUnsignedInt();
				sub.maxCount = (int)reader.readUnsignedInt();
				sub.colorIndex = (byte)reader.readByte();
				sub.orientation = (byte)reader.readByte();
				sub.icon = (byte)reader.readByte();
				sub.keyCount = reader.readUnsignedShort();
				sub.enabled = reader.readByte() != 0;
			}
		}

		reader.close();
	}
}
