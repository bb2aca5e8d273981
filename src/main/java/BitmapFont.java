import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

    private Image image;
    private int charWidth;
    private int charHeight;
    private int columns;
    // 1 left, 2 right, 3 centered, 4 word-wrapped
    private byte align = 0;
    
    public void setImage(Image image, int letterWidth, int letterHeight, int columns) {
        this.image = image;
        this.charWidth = letterWidth;
        this.charHeight = letterHeight;
        this.columns = columns;
    }

    public void setAlign(byte align) {
        this.align = align;
    }
    
    public boolean isSpace(char c) {
        return c == ' ';
    }

    public int drawNumber(Graphics g, int number, int xOffset, int yOffset, int boxWidth, int boxHeight) {
    	return drawText(g, Integer.toString(number), xOffset, yOffset, boxWidth, boxHeight, -1);
    }

    public int drawText(Graphics g, String message, int xOffset, int yOffset, int boxWidth, int boxHeight, int selected) {
    	// always use all width given
    	int maxChars = boxWidth/charWidth - 1;
    	
    	// parse box into lines
    	int maxLines = boxHeight/(charHeight+2);
        
        int i = 0;

        int initialX = 0;
        int x = xOffset;
        int y = yOffset;

        char val = 0;
        int nextComma = 0;
        int spacePixels = 0;

        int line = 0;
        
        for (i = 0; i < message.length() && line <= maxLines; i++) {
        	val = message.charAt(i);
        	
	        // 0 marks the start of a new line
			int charsPerLine = 0;
	        if (align == 4) {
	        	// In wrap mode a new line starts on the char after the previous break point
	        	// nextComma. Elsewhere i is nonzero except at the start.
	        	charsPerLine = (i == nextComma + 1 && i < message.length() - 1) ? 0 : i;
        	} else {
	        	charsPerLine = i % maxChars;
	        }
			
	        // re-set initial x for next line
	        if (charsPerLine == 0) {
	            if (align == 1) {
		            initialX = xOffset;
                } else if (align == 2) {
		            initialX = xOffset;
			        
			        // fill out any space left behind on this line
			        if (i+maxChars >= message.length()) {
			            // Only the last line is padded, pushing it to the right edge.
			            initialX += (maxChars-(message.length()-i))*charWidth;
	        		}
	            } else if (align == 3) {
		            initialX = xOffset;
			        
			        // fill out any space left behind on this line
			        if (i+maxChars >= message.length()) {
			            // The last line is centered: (boxWidth - remaining chars * charWidth) / 2.
			            initialX += (boxWidth-((message.length()-i)*charWidth))>>1;
	        		}
	            } else if (align == 4) {
		            initialX = xOffset;
	
		            // skip space added at end of line, if any
		            if (isSpace(val)) {
		                i++;
		                val = message.charAt(i);
		            }
			        
			        // now, find the end of this line
			        int nextUnit;
			        
			        // longest possible line
			        nextUnit = i+maxChars;
			        if (i+maxChars >= message.length()) {
			        	nextUnit = message.length()-1;
			        }
		        	nextComma = nextUnit;
			        
		            // find last space before it
			        nextComma = isSpace(message.charAt(nextComma)) ? nextComma : message.substring(0, nextComma).lastIndexOf(' ');
			        
			        // if there is no space, just break the line
		        	if (nextComma < 0) {
				        nextComma = nextUnit;
		        	}

			        // skip all trailing spaces
		            while (isSpace(message.charAt(nextComma)) && nextComma > i) {
		            	nextComma--;
	                }

		            // no usable space
	                if (nextComma > nextUnit) {
				        nextComma = nextUnit;
			        } else if (i >= nextComma) {
				        nextComma = nextUnit;
			        } else if (nextComma < i) {
				        nextComma = nextUnit;
			        }
	            }
	        }
            
		    if (charsPerLine == 0) {
		        // The first char of a line is drawn at initialX, and later chars advance before
		        // drawing. spacePixels stays 0 here.
		        x = initialX;
		        if (i > 0) {
			        y += charHeight+2;
			        line++;
		        }
	        } else if (val == ' ') {
		        x += charWidth+spacePixels;
			} else {
		        x += charWidth;
			}

			if (line <= maxLines) {
				drawChar(g, val, x, y, selected > -1, i == selected);
			}
		}

        if (i < message.length()) {
        	// Char 127 in the bottom-right corner marks that the text did not fit.
        	drawChar(g, (char)127, xOffset+boxWidth-charWidth, y-charHeight, false, false);
        }
        
		// i - 1 is the char that opened the extra line and was not drawn. 0 means everything
		// fitted.
		return i < message.length() ? i - 1 : 0;
    }

    public void drawChar(Graphics g, char c, int x, int y, boolean framed, boolean onSelectedChar) {
    	y += 2;
    	
        // the font image starts at '!'
        int charPos = c - '!';
        int sx = g.getClipX();
        int sy = g.getClipY();
        int sw = g.getClipWidth();
        int sh = g.getClipHeight();
        
        if (framed) {
        	int c2 = g.getColor();
        	g.setColor(0x00FFFFFF);
        	g.drawRect(x-1, y-1, charWidth+2, charHeight+2);
        	g.setColor(c2);
        }
        // The clip is narrowed to one cell so that only one glyph of the sheet shows, after the
        // frame, which lies around the cell. It is restored below.
        g.clipRect(x, y, charWidth, charHeight);

        // The selected char gets its frame but no glyph.
        if (!onSelectedChar) {
        	// draw this char
        	x -= (charPos % columns) * charWidth;
        	y -= (charPos / columns) * charHeight;
        	g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(sx, sy, sw, sh);
    }
}
