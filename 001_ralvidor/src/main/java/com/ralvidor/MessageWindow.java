/*
 * Shows a block of text one page at a time, optionally followed by a scrollable list of options
 * whose labels are fetched by id from the maglet's string table. setupMessage and then
 * setupOptions (or setuptNoOptions) supply the content, pack sizes the window, and open resets the
 * page and selection. paint draws the current page, indicator strings 98 and 100, and the visible
 * option rows with a selection icon and scroll arrows. key_down moves the selection and key_up
 * handles confirm, cancel and paging; both forward every key that passes their guards to the
 * listener. Page length comes from getLinesPerPage, which reserves the option rows only on the
 * last page, and all text measuring uses the shared RalvidorStringBuffer.global_buffer as scratch
 * space.
 */
package com.ralvidor;

import com.ralvidor.pykegame.LayeredMaglet;
import com.ralvidor.pykegame.RalvidorLayer;
import com.ralvidor.ui.RalvidorGraphics;

public class MessageWindow extends Window
{
    /**
     * Must be set through setupMessage before paint or the paging methods run, because they
     * dereference it without a check.
     */
    public Font font;
    /**
     * The text shown is message[message_offset .. message_offset + message_length - 1]. The array
     * reference is kept, not copied.
     */
    public char[] message;
    public int message_offset;
    public int message_length;
    /**
     * messageLinesCount is the number of wrapped lines at the current inner width, and currentLine
     * is the first line of the page being shown.
     */
    public int messageLinesCount;
    public int currentLine;
    /**
     * Lines reserved at the bottom of each page that is not the last one; setupMessage sets it to
     * 1.
     */
    public int controlLinesCount;
    /**
     * Option rows shown at once; getLinesPerPage lowers it to the number of lines that fit in the
     * inner height.
     */
    public int visibleOptionCount;
    /**
     * Indices here are relative to optionsOffset, and selectedOptionId caches the id at the
     * selected index.
     */
    public int selectedOptionIndex;
    public int escapeOptionIndex;
    public int defaultOptionIndex;
    /**
     * The options are optionsId[optionsOffset .. optionsOffset + optionsCount - 1].
     */
    public int optionsCount;
    public int optionsOffset;
    public int[] optionsId;
    public int selectedOptionId;
    public boolean closeOnConfirmOption;
    /**
     * Index of the first visible option row; the rows topOption .. topOption + visibleOptionCount
     * - 1 are drawn.
     */
    public int topOption;
    /**
     * Cleared by open and set by key_down, so a key release with no matching press after opening
     * is ignored.
     */
    public boolean receivedKeyDown;
    
    public MessageWindow( RalvidorGame maglet )
    {
        super(maglet);
        this.left_softkey_label = " Back";
    }
    
    /**
     * Setting the bounds to 2000 by 2000 first makes w minus center_w, and h minus center_h,
     * measure the border around the inner area. The new size is that border plus the content. For
     * example, if w is 2000, center_w is 1980 and the widest text is 100, the width becomes 2000 -
     * (1980 - 100) = 120. The height reserves only the option rows. The last argument is 2 when c
     * is true and 0 otherwise.
     */
    public void pack( boolean c )
    {
        this.setBounds(0, 0, 2000, 2000, 0);				// start oversized
        int parent_center_h = this.center_h;
        int options_h = visibleOptionCount * this.font.line_height;		// only option window
        int width = 0;
        int w;
        RalvidorStringBuffer global_buffer = RalvidorStringBuffer.global_buffer;
        // The buffer is cleared on each pass because append_string appends, and leftover text
        // would inflate the measured width.
        for( int i=0; i<optionsCount; ++i )
        {
            global_buffer.clear();
            this.maglet.strings.append_string(optionsId[optionsOffset + i], global_buffer);
            w = this.font.get_chars_width(global_buffer.chars, 0, global_buffer.length);
            if( w > width )
            {
                width = w;
            }
        }
        
        global_buffer.clear();
        // When both titleString and titleId are set, their texts are joined and measured as one
        // line.
        if( this.titleString != null )
        {
            global_buffer.append(this.titleString);
        }
        if( this.titleId != -1 )
        {
            this.maglet.strings.append_string(this.titleId, global_buffer);
        }
        w = this.font.get_chars_width(global_buffer.chars, 0, global_buffer.length);
        if( w > width )
        {
            width = w;
        }
        int parent_center_w = this.center_w;
        
        this.setSizeAndCenter(this.w - (parent_center_w - width), this.h - (parent_center_h - options_h), c ? 2 : 0);
    }
    
    /**
     * Sets one control line and rewraps the text, which also resets currentLine to 0.
     */
    public void setupMessage( Font font, char[] message, int message_offset, int message_length )
    {
        this.font = font;
        this.message = message;
        this.message_offset = message_offset;
        this.message_length = message_length;
        this.controlLinesCount = 1;	// always softkeys
        this.updatePageCount();
    }
    
    /**
     * The default and cancel options are given as ids and turned into indices; an id that is not
     * in the list maps to index 0. The right softkey reads "Help " only when there are options and
     * showHelp is true, and updateSoftKeys is raised so the new labels get applied.
     */
    public void setupOptions( int[] options, int optionsOffset, int optionsCount, int defaultOption, int cancelOption, int visibleOptionCount, boolean showHelp )
    {
        this.optionsId           = options;
        this.optionsOffset       = optionsOffset;
        this.optionsCount        = optionsCount;
        this.defaultOptionIndex  = getOptionIndex(defaultOption);
        this.escapeOptionIndex   = getOptionIndex(cancelOption);
        this.visibleOptionCount  = visibleOptionCount;
        this.selectedOptionIndex = this.defaultOptionIndex;
        this.updateSelectedOptionId();
        if( (this.optionsCount>0) && showHelp )
        {
            this.right_softkey_label = "Help ";
        }
        else
        {
            this.right_softkey_label = "";
        }
        ((LayeredMaglet)this.maglet).updateSoftKeys = true;
    }
    
    /**
     * Clears the options. Because optionsCount becomes 0, selectedOptionId keeps whatever value it
     * had before.
     */
    public void setuptNoOptions()
    {
        this.setupOptions(null, 0, 0, 0, 0, 0, false);
    }
    
    /**
     * The inner area may have changed size, so the text is rewrapped at the new width and paging
     * restarts from the first line.
     */
    public void updateCenterDimension()
    {
        super.updateCenterDimension();
        updatePageCount();
    }
    
    public void updatePageCount()
    {
        // Does nothing until setupMessage has supplied a font.
        if (this.font != null)
        {
            this.messageLinesCount = this.font.get_chars_line_count(this.message, this.message_offset, this.message_length, this.center_w);
            this.currentLine = 0;
        }
    }
    
    public void open( RalvidorLayer layer )
    {
        super.open(layer);
        this.currentLine = 0;
        this.receivedKeyDown = false;
        this.selectedOptionIndex = this.defaultOptionIndex;
        // Places the selected option as high in the list as possible without leaving empty rows at
        // the bottom. For example, with 5 options, 3 visible rows and selection 4, topOption =
        // max(0, min(4, 2)) = 2, showing options 2 to 4. If there are fewer options than rows, the
        // result is 0.
        this.topOption = Math.max(0, Math.min(this.selectedOptionIndex, this.optionsCount - this.visibleOptionCount));
        this.updateSelectedOptionId();
    }
    
    public void open( RalvidorLayer layer, int selected_option )
    {
        super.open(layer);
        this.currentLine = 0;
        this.receivedKeyDown = false;
        // Unlike the other open, this one does not recompute topOption, which keeps its earlier
        // value.
        this.setSelection(selected_option);
    }
    
    public void setSelection( int id )
    {
        // An id that is not in the list selects index 0.
        this.selectedOptionIndex = getOptionIndex(id);
        this.updateSelectedOptionId();
    }
    
    public void updateSelectedOptionId()
    {
        // With no options there is nothing to read, so the cached id stays as it was.
        if( this.optionsCount > 0 )
        {
            this.selectedOptionId = this.optionsId[this.optionsOffset + this.selectedOptionIndex];
        }
    }
    
    /**
     * Linear search that returns the first match among duplicate ids. A missing id also returns 0,
     * so that result cannot be told apart from a match on the first option.
     */
    public int getOptionIndex( int id )
    {
        for( int i=0; i<this.optionsCount; ++i )
        {
            if( this.optionsId[this.optionsOffset + i] == id )
            {
                return i;
            }
        }
        return 0;
    }
    
    public void paint( RalvidorGraphics g )
    {
        super.paint(g);
        
        // While the window is transiting, only the part drawn by super.paint appears.
        if( this.isTransiting() )
        {
            return;
        }
        
        int lines_per_page = this.getLinesPerPage();
        this.font.paint_chars(g, this.message, this.message_offset, this.message_length, this.center_x, this.center_y, this.center_w, this.currentLine, lines_per_page);
        RalvidorStringBuffer global_buffer = RalvidorStringBuffer.global_buffer;
        global_buffer.clear();
        // String 100 goes on the bottom line only when there are no options, the text fills at
        // least one page, and the current page is either not the first or is the last one.
        if( ((!this.isFirstPage()) || this.isLastPage()) && (this.optionsCount == 0)
                && (this.getLinesPerPage() <= this.messageLinesCount) )
        {
            this.maglet.strings.append_string(100, global_buffer);
            this.font.paint_chars(g, global_buffer.chars, 0, global_buffer.length, this.center_x, this.center_y + this.center_h - this.font.line_height);
        }
        // String 98 is right-aligned on the bottom line whenever more pages follow.
        if( !this.isLastPage() )	// paint "more"
        {
            global_buffer.clear();
            this.maglet.strings.append_string(98, global_buffer);
            this.font.paint_chars(g, global_buffer.chars, 0, global_buffer.length,
                    this.center_x + this.center_w - this.font.get_chars_width(global_buffer.chars, 0, global_buffer.length),
                    this.center_y + this.center_h - this.font.line_height);
        }
        else	// paint options
        {
            if( this.optionsCount == 0 )
            {
                return;
            }
            int offset = this.topOption;
            int x,y;
            int line_baseline;
            // Rows are aligned to the bottom of the inner area. With 3 rows and a line height of
            // 12, row 0 is drawn 36 pixels above the bottom edge, row 1 is 24 above and row 2 is
            // 12 above.
            for( int i=0; i<visibleOptionCount; ++i )
            {
                global_buffer.clear();
                this.maglet.strings.append_string(this.optionsId[this.optionsOffset + offset + i], global_buffer);
                int text_w = this.font.get_chars_width(global_buffer.chars, 0, global_buffer.length);
                line_baseline = this.font.base_line;
                x = this.center_x + ((this.center_w - text_w)/2);
                y = this.center_y + this.center_h - this.font.line_height * (visibleOptionCount - i);
                this.font.paint_chars(g, global_buffer.chars, 0, global_buffer.length,
                        x, y);
                // The selected row gets the menu icon on both sides, centered vertically on the
                // font's base line.
                if( offset + i == selectedOptionIndex )
                {
                    int icon_w = maglet.menuIcon.getWidth();
                    int icon_y = y + (line_baseline - maglet.menuIcon.getHeight())/2;
                    maglet.menuIcon.draw(g, this.center_x - icon_w, icon_y);
                    maglet.menuIcon.draw(g, this.center_x + this.center_w, icon_y);
                }
                // The down arrow under the last row appears only when more options lie below; the
                // up arrow above the first row appears only when topOption is above 0.
                if( (i == visibleOptionCount - 1) && (i + offset < optionsCount - 1) )
                {
                    maglet.arrowDown.draw(g, this.center_x + ((this.center_w - maglet.arrowDown.getWidth())/2),
                            y + line_baseline);
                }
                if( (i == 0) && (offset > 0) )
                {
                    maglet.arrowUp.draw(g,this.center_x + (this.center_w - maglet.arrowUp.getWidth())/2,
                            y - maglet.arrowUp.getHeight());
                }
            }
        }
    }
    
    public boolean tick( int delta_time )
    {
        return super.tick(delta_time);
    }
    
    /**
     * Codes 4 and 5 move the selection with wrap-around and return true. Every other code returns
     * false but is still passed to the listener.
     */
    public boolean key_down( int code, int data )
    {
        if( this.isTransiting() )
        {
            return false;
        }
        this.receivedKeyDown = true;
        boolean processed = true;
        switch( code )
        {
            case 4:	// scroll up
                // If the selection is on the top visible row, the view scrolls up one row before
                // the selection moves. Wrapping from index 0 jumps to the last option; with 5
                // options and 3 rows this gives selection 4 and topOption 2.
                if( this.topOption == this.selectedOptionIndex )
                {
                    --this.topOption;
                }
                --this.selectedOptionIndex;
                if( this.selectedOptionIndex < 0 )
                {
                    this.selectedOptionIndex = this.optionsCount - 1;
                    this.topOption = Math.max(0, Math.min(this.selectedOptionIndex, this.optionsCount - this.visibleOptionCount));
                }
                this.updateSelectedOptionId();
                break;
                
            case 5:	// scroll down
                // If the selection is on the bottom visible row (topOption + visibleOptionCount -
                // 1), the view scrolls down one row; for example, top 0 with 3 rows and selection
                // 2 becomes top 1 and selection 3. Wrapping past the end goes back to index 0 with
                // topOption 0.
                if( this.topOption == this.selectedOptionIndex - this.visibleOptionCount + 1 )
                {
                    ++this.topOption;
                }
                ++this.selectedOptionIndex;
                if( this.selectedOptionIndex >= this.optionsCount )
                {
                    this.selectedOptionIndex = 0;
                    this.topOption = Math.max(0, Math.min(this.selectedOptionIndex, this.optionsCount - this.visibleOptionCount));
                }
                this.updateSelectedOptionId();
                break;
                
            default:
                processed = false;
                break;
        }
        if( this.listener != null )
        {
            this.listener.window_key_down(this, code, data);
        }
        return processed;
    }
    
    public boolean key_up( int code, int data )
    {
        if( this.isTransiting() )
        {
            return false;
        }
        // we want proper keypresses
        if( !this.receivedKeyDown )
        {
            return false;
        }
        boolean processed = true;
        switch( code )
        {
            // Before the last page, confirm turns the page; if that would start at or past the end
            // of the text, the move is undone. On the last page, the selected id is reported. A
            // window without options does not close on confirm.
            case 6:	// confirm
                if( !this.isLastPage() )	// proceed
                {
                    this.currentLine += this.getLinesPerPage();
                    if( this.currentLine >= this.messageLinesCount )
                    {
                        this.currentLine -= this.getLinesPerPage();
                    }
                }
                else
                {
                    if( (this.optionsCount != 0) && (this.listener != null) )
                    {
                        this.listener.window_confirm_option(this, code, data, this.selectedOptionId);
                    }
                    if( this.closeOnConfirmOption && (this.optionsCount != 0) )
                    {
                        this.close();
                    }
                }
                break;
                
            // Cancel selects the escape option and reports it when there are options. It closes
            // the window when closeOnConfirmOption is set or when there are no options.
            case 1:	// cancel
                this.selectedOptionIndex = this.escapeOptionIndex;
                this.updateSelectedOptionId();
                if( (this.optionsCount != 0) && (this.listener != null) )
                {
                    this.listener.window_confirm_option(this, code, data, this.selectedOptionId);
                }
                if( this.closeOnConfirmOption || (this.optionsCount == 0) )
                {
                    this.close();
                }
                break;
                
            // Applies only to windows without options. The last page is one line longer than the
            // others because its control line is given back, so currentLine is raised by 1 first.
            // For example, with 5 lines fitting in the window, the pages start at 0, 4 and 8, and
            // from 8 the result is 8 + 1 - 5 = 4.
            case 2:	// previous page
                if( ((!this.isFirstPage()) || this.isLastPage()) && (this.optionsCount == 0) )
                {
                    if( this.isLastPage() )
                    {
                        ++this.currentLine;
                    }
                    this.currentLine -= this.getLinesPerPage();
                    if( this.currentLine < 0 )
                    {
                        this.currentLine = 0;
                    }
                }
                break;
                
            // Paging forward follows the same step-and-undo rule as confirm, but only when there
            // are no options.
            case 3:	// next page
                if( this.optionsCount != 0 )	// options take the key
                {
                    // nothing
                }
                else	// proceed
                {
                    if( !this.isLastPage() )
                    {
                        this.currentLine += this.getLinesPerPage();
                        if( this.currentLine >= this.messageLinesCount )
                        {
                            this.currentLine -= this.getLinesPerPage();
                        }
                    }
                }
                break;
                
            default:
                processed = false;
                break;
        }
        if( this.listener != null )
        {
            this.listener.window_key_up(this, code, data);
        }
        return processed;
    }
    
    /**
     * Also clamps visibleOptionCount for good as a side effect. A normal page holds max_lines
     * minus the control lines; a page that reaches the end gives back the control lines and gives
     * up the option rows. For example, 60 pixels of height at a line height of 12 gives 5 lines: 4
     * lines of text per page, and 3 on the last page when there are 2 option rows.
     */
    public int getLinesPerPage()
    {
        int max_lines = this.center_h / this.font.line_height;
        if( this.visibleOptionCount > max_lines )
        {
            this.visibleOptionCount = max_lines;
        }
        int lines = max_lines - this.controlLinesCount;
        if( this.currentLine + lines >= messageLinesCount )
        {
            lines += this.controlLinesCount - this.visibleOptionCount;
        }
        return lines;
    }
    
    /**
     * Both page tests call getLinesPerPage, so their results depend on currentLine. A message with
     * no lines counts as its own last page.
     */
    public boolean isFirstPage()
    {
        return (this.currentLine < this.getLinesPerPage());
    }
    
    public boolean isLastPage()
    {
        return (this.currentLine + this.getLinesPerPage() >= this.messageLinesCount);
    }
}
