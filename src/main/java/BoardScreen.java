import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BoardScreen {

	// IN-GAME states
	protected byte state = 0;
	protected static final int[][] palette = {{0x7E590A, 0xE7AB2A, 0x7E590A}, // conquered
                                    	        {0x7E0A0A, 0xE7AB2A, 0x7E0A0A}, // selected
                                    	    	{0x333333, 0x777777, 0x333333}, // selected but not free
                                    	    };
	
	protected short[][] grid = null; // per region: score difference, opponent strength, board setting, region index, conquered flag, fixed value, conquest order
	protected PahTumCanvas game;
	protected byte turn = 0;
	protected byte landCount;
	
	protected byte selected = 1;
	
	// set when the player confirmed a choice and the menu has to close first
	protected boolean busy = false;
		
	public BoardScreen(PahTumCanvas game) {
		this.game = game;
		
		reset();
	}
	
    // "Reset"
	public void reset() {
		grid = new short[7][7];
		
    	// region index
		for (byte i = 0; i < 7; i++) {
			grid[i][3] = i;
		}
		
		// opponent strength and board setting of each region
		grid[0][1] = 0;
		grid[0][2] = 3;
		
    	grid[1][1] = 1;
		grid[1][2] = 1;

		grid[2][1] = 1;
    	grid[2][2] = 0;

    	grid[3][1] = 2;
		grid[3][2] = 1;

		grid[4][1] = 2;
    	grid[4][2] = 0;

    	grid[5][1] = 3;
		grid[5][2] = 1;

		grid[6][1] = 3;
    	grid[6][2] = 0;

    	grid[0][5] = 3;
    	grid[1][5] = 3;
    	grid[2][5] = 4;
    	grid[3][5] = 5;
    	grid[4][5] = 6;
    	grid[5][5] = 3;
    	grid[6][5] = 3;

		// the home land is already conquered
		grid[0][4] = 1;
		
		// lands left to conquer
		landCount = 6;

		// no games played on the current land yet
		turn = 0;

		game.playerPoints = 0;
		game.opponentPoints = 0;

    	game.menuController.openMenuWithFlag(game.menuController.settingsItems, true, true);
    	
    	setState((byte)0);
	}
	
	public void update() {
		// initialize menu transition
		if (game.transition == null) {
			game.transition = new ScrollAnimator(game);
		}
		
		// state moves to 7 straight away, so the score difference for this game is added only
		// once.
		if (state == 6) {
			if (!game.isPlaying()) {
				// accumulate the score difference for this land
                grid[selected][0] += game.playerScore;
                grid[selected][0] -= game.opponentScore;
                				
				setState((byte)7);
				
				// and open the menu
				game.menuController.openMenuWithFlag(game.menuController.gameItems, true, false);
			}
		} else {
			// update menu
			if (!busy) {
				if (game.transition != null && game.transition.isIdle() && state != 12) {
					game.textOffset = 0;
					game.textLength = 0;
					// Cleared so the next message is drawn from its first character.
					game.textConsumed = 0;
					
					game.transition.expand();
				}
			} else {
				// menu is fully open, now close
				if (game.transition != null && game.transition.isFullyOpen()) {
					game.transition.retract();
				} else if (game.transition != null && game.transition.isIdle()) {
					game.textOffset = 0;
					game.textLength = 0;
					game.textConsumed = 0;
					// These transitions run only after a confirmed choice has closed the menu.
					// busy is cleared below, so each one needs a new confirmation.
					switch (state) {
						case 0: // intro
							// start with the first land
							selected = 1;
							
		                	game.menuController.openMenu(game.menuController.settingsItems, true);
		                	
		    				// The menu item is 27 plus the region index, so region 3 gives item
		    				// 30.
		    				game.menuController.currentItems[0] = (byte) (game.menuController.actionOpponent0 + grid[selected][3]);

		                	setState((byte)1);
		                	break;
		                	
						case 3: // choose land again
		                	game.menuController.openMenu(game.menuController.settingsItems, true);
		                	
		    				game.menuController.currentItems[0] = (byte) (game.menuController.actionOpponent0 + grid[selected][3]);

		                	setState((byte)1);
							break;
		                	
						case 1: // choose land
							// is the land free?
							if (isLandFree(selected)) {
								game.playerPoints = 0;
								game.opponentPoints = 0;
								
								GameData.playSound(6, 1);

			            		// show a introduction quote for the land
			                	game.menuController.openMenu(game.menuController.settingsItems, true);
			                	setState((byte)4);
							} else {
								GameData.playSound(5, 1);

								// not free; return to choose another land
		                        game.menuController.openMenu(game.menuController.settingsItems, true);
		                        setState((byte)3);
							}
		                	break;
		                	
						case 4: // land description shown
							// set difficulty depending on land strength
							game.chooser.setStrength((byte) grid[selected][1]);
							game.setFace(grid[selected][3]);
							game.board.setPlayerColor((byte) grid[selected][2]);

							// go to game state
							game.newGame(game.menuController.settingsItems, game.STATE_TOURNAMENT);
		                	game.menuController.openMenuWithFlag(game.menuController.gameItems, true, false);

		                	setState((byte) 5);
		                	break;

						case 5: // turn finished
							// set difficulty depending on land strength
							game.chooser.setStrength((byte) grid[selected][1]);
							game.setFace(grid[selected][3]);
							
	                        // switch turn to opponent
		                	game.menuController.openMenuWithFlag(game.menuController.optionItems, true, false);
		                	setState((byte) 6);
		                	break;
			                	
						case 7: // finish game
							turn++;
							// only allow 3 games per land
	                        if ((turn >= 3 && game.playerPoints != game.opponentPoints) || (turn == 2 && Math.abs(game.playerPoints-game.opponentPoints) > 2)) {
								// lost or won game
	                        	setState((byte)8);
	                        } else {
	                        	// next game on same land
								game.chooser.setStrength((byte) grid[selected][1]);
								game.setFace(grid[selected][3]);
	                        	
	                        	// The next game starts with colour 0 after a player win and colour 1 after
	                        	// a loss. A draw keeps the land's own setting.
	                        	if (game.playerScore > game.opponentScore) {
		                        	game.board.setPlayerColor((byte) 0);
	                        	} else if (game.playerScore == game.opponentScore) {
	        						// this is a draw; use old turn
			                        game.board.setPlayerColor((byte) grid[selected][2]);
	                        	} else {
		                        	game.board.setPlayerColor((byte) 1);
	                        	}
		                        
	    						// start turn
								game.newGame(game.menuController.settingsItems, game.STATE_TOURNAMENT);
		                    	game.menuController.openMenuWithFlag(game.menuController.gameItems, true, false);
		                    	setState((byte) 5);
	                        }
	                        break;
	
	                    case 8: // conquer or being conquered by a land
	                        // set amount of rounds
	                        turn = 0;
	
	                        if (game.playerPoints > game.opponentPoints) {
	                        	GameData.playSound(2, 1);
	                        	
			                	// gained new land
			                    landCount--;
		                		grid[selected][4] = 1;
			                    // The conquest order is the landCount left after this win, so the
			                    // first conquest records 5.
			                    grid[selected][6] = landCount;
	                        } else {
	                        	GameData.playSound(1, 1);
	                        	
			                    // lost a land
			                    landCount++;
			                    // Column 6 stays until state 9 has named this land again, so
			                    // findNeighbor sees the same grid as the paint of state 8 did.
			                    short region = findNeighbor(selected);
			                    grid[region][4] = 0;
			                    
			                    // correct for later calculations
			                    grid[region][3] = grid[selected][3];
			                    grid[region][2] = grid[selected][2];
			                    grid[region][1] = grid[selected][1];
			                    grid[region][0] = 0;
	                        }
							
							game.board.reset();
	                        
	                    	game.menuController.openMenu(game.menuController.settingsItems, true);
	                        setState((byte) 9);
	                        break;
	                        
	                    case 9: // opponent quote; get next land and set menu for land
	                    	GameData.playSound(4, 0);
	                        // After a win the selection moves to the next free land. After a loss
	                        // it moves to the land just lost.
	                        if (game.playerPoints > game.opponentPoints && landCount > 0) {
								advanceSelection();
	                        } else if (game.playerPoints <= game.opponentPoints) {
		        				byte neighbor = findNeighbor(selected);
		        				selected = neighbor;
		        				// cleared only now, as findNeighbor picks the lost land by it
		        				grid[neighbor][6] = 0;
	                        }
	                        
	        				// The campaign goes on only while lands remain and the home land is
	        				// still conquered. A loss at landCount 6 reaches 7, and either that or
	        				// a cleared home flag ends in state 11. landCount 0 ends in state 10.
	        				if (landCount > 0 && (landCount < 7 && grid[0][4] == 1)) {
	    	                	game.menuController.openMenu(game.menuController.settingsItems, true);

	        					game.menuController.currentItems[0] = (byte) (game.menuController.actionOpponent0 + grid[selected][3]);
	
	        					// save current game information just in case
	        					GameData.saveShortTable(grid);
	        					
	                            setState((byte)1);
	        				} else {
	        					if (landCount > 0) {
			                    	GameData.playSound(7, 1);
			                    	
	        						game.menuController.openMenu(game.menuController.settingsItems, true);
	        						setState((byte)11);
	        					} else {
			                    	GameData.playSound(8, 1);
			                    	
	                    			game.menuController.openMenu(game.menuController.settingsItems, true);
	        						setState((byte)10);
	        					}
	        				}
	                    	break;
	                    	
	                    case 10: // game won
	                    	game.chooser.setStrength((byte) grid[selected][1]);
	                    	game.setFace(grid[selected][3]);
	                    	game.board.setPlayerColor((byte) grid[selected][2]);

	                    	game.newGame(game.menuController.mainItems, game.STATE_TOURNAMENT);

	                        setState((byte)13);
	                        break;
	                        
	                    case 11: // game lost
	                    	game.chooser.setStrength((byte) grid[selected][1]);
	                    	game.setFace(grid[selected][3]);
	                    	game.board.setPlayerColor((byte) grid[selected][2]);

	                    	game.newGame(game.menuController.mainItems, game.STATE_TOURNAMENT);

	                        setState((byte)13);
	                        break;
					}
					busy = false;
				}
			}
		}
	}
	
	public boolean isFinished() {
		// State 13 ends this screen.
		return state == 13;
	}
	
	public void handleKey(int key) {
		switch (state) {
			case 1:
				switch (key) {
					case -4:
					case -2:
					case Canvas.RIGHT:
					case Canvas.DOWN:
					case Canvas.KEY_NUM6:
					case Canvas.KEY_NUM8:
						GameData.playSound(3, 1);
						// Wraps 6 to 0 and skips conquered lands. The home land starts with flag
						// 1, so it is skipped.
						do {
		                	selected = (byte) (++selected % 7);
						} while (grid[selected][4] == 1);
	    				game.menuController.currentItems[0] = (byte) (game.menuController.actionOpponent0 + grid[selected][3]);
						break;
	
					case -7:
					case -6:
					case Canvas.KEY_NUM5:
						game.menuController.currentItems[0] = game.menuController.actionNext;
		                game.menuController.openMenu(game.menuController.currentItems, true);

						if (isLandFree(selected)) {
							GameData.playSound(6, 1);
						} else {
							GameData.playSound(5, 1);
						}
						
						// The choice is acted on in update once the menu has closed.
						busy = true;
						break;
	
					case -3:
					case -1:
					case Canvas.UP:
					case Canvas.LEFT:
					case Canvas.KEY_NUM2:
					case Canvas.KEY_NUM4:
						GameData.playSound(3, 1);
		                do {
		                	// Wraps 0 to 6, skipping conquered lands the same way.
		                	selected = (byte) (selected-1 < 0 ? 6 : selected-1);
		                } while (grid[selected][4] == 1);
	    				game.menuController.currentItems[0] = (byte) (game.menuController.actionOpponent0 + grid[selected][3]);
						break;
				}
				game.enableFlag(game.FLAG_GRID);
				break;
				
			case 6:
				game.processKey(key);
				break;
				
			default:
				game.menuController.onKey(key);
		}

		game.enableFlag(game.FLAG_FOOTER);
		game.enableFlag(game.FLAG_TEXT);
		game.enableFlag(game.FLAG_TITLE);
		game.enableFlag(game.FLAG_STATUS);
		game.enableFlag(game.FLAG_OVERLAY);
	}

	public void drawMessage(Graphics g, String text, byte align, int x, int y, int w, int h) {
		if (game.dirtyFlags[game.FLAG_TEXT] && game.transition != null) {
			game.drawFrame(g, x, y, w, h);
			if (game.transition.isFullyOpen()) {
				game.clearFlag(game.FLAG_TEXT);

				// draw text
				game.textRenderer.setAlign(align);
				game.textLength = text.length();
				
				// An offset past the end draws nothing and reports 0 consumed.
				if (game.textOffset > game.textLength) {
					game.textConsumed = 0;
				} else {
					// drawText is given the box height. It returns the substring index
					// where drawing stopped, or 0 when all the text fitted.
					game.textConsumed = game.textRenderer.drawText(g, text.substring(game.textOffset, game.textLength), x+6, y+4, w-15, h-20, -1);
				}
			}
		}
	}
	
	public void paint(Graphics g) {
		if (state == 6) {
			game.drawGame(g);
		} else {
			// draw background
			game.board.drawBackground(g, game.originX, game.originY, game.getWidth(), game.getHeight());
			
			game.board.drawGrid(g, game.getState(), game.gridX, game.gridY, game.animStep, game.getWidth(), game.getHeight());

			int expression = -1;
			
			// draw screen
			switch (state) {
            	case 2:
					// draw gameboard
					game.drawGrid(g, game.gridX, game.gridY, game.boardWidth, game.boardHeight, 0x9C9C9C);
            		break;
            		
            	case 0: // intro
            		// keep on drawing the inactive board in the background
					// draw gameboard
					game.drawGrid(g, game.gridX, game.gridY, game.boardWidth, game.boardHeight, 0x9C9C9C);
        			drawMessage(g, "Arkkadia, a prosperous and peaceful planet, is in turmoil. After many years of guidance by the wise " +
            							"Ardios, now retired from his position, the high council has to elect a new Arkkadian leader. " +
            							"As the leader of your homeland Patrixia, you have been invited to the Palace of Wisdom to compete " +
            							"with six other candidates in the ancient game of PahTum:\n" +
                            			"They will play the game,\n" +
                            			"the game of tactics and reason,\n" +
                            			"they will play the game,\n" +
                            			"until one will prevail!\n" +
                            			"The winner of the game will so prove his worthiness to be the successor to the great leader Ardios.",
            							(byte) 4, game.panelX, game.panelY, game.panelWidth, game.panelHeight);
        			game.setFace(0);
        			break;
        			
            	case 1: // showing toggle menu to select region
					// draw gameboard
					game.drawGrid(g, game.gridX, game.gridY, game.boardWidth, game.boardHeight, 0x9C9C9C);
        			
        			// now draw menu on top of it (only when the menu is fully open)
        			if (game.transition != null) {
    					game.drawFrame(g, game.panelX, game.panelY, game.panelWidth, game.panelHeight);

    					if (game.transition.isFullyOpen()) {
		        			g.drawImage(GameData.images[6], 7, 3, Graphics.TOP | Graphics.LEFT);
		        			
							game.menuController.paint(g, game.menuX, game.menuY, game.menuWidth, game.menuHeight);
							
		        			for (byte i = 0; i < 7; i++) {
		        				// Each region has four entries (x, y, w, h) starting at i*4, so
		        				// region 2 uses entries 8..11. They are offset by the image origin
		        				// at 7,3.
		        				byte b = (byte) (i*4);
		        				if (i > 0 && i != selected && grid[i][4] == 0) {
		        					// drawGrid clears the flag, and each land is shaded anew on each paint
		        					game.enableFlag(game.FLAG_GRID);
				        			game.drawGrid(g, 7+GameData.landRects[b], 3+GameData.landRects[b+1],
				        					GameData.landRects[b+2], GameData.landRects[b+3], 0x000000);
		        				}
		        				if (grid[i][4] == 1 || i == selected) {
		        					// Palette row 0 is conquered, row 1 is selected and free, row
		        					// 2 is selected but not free. The outer and inner rectangles
		        					// are drawn 1 pixel apart.
		        					byte colorType = 0;
		        					
		        					if (i == selected) {
		        						colorType = 1;
		        						
		        						// find if the land is free
		        						if (!isLandFree(selected)) {
		        							colorType = 2;
		        						}
		        					}
		        					g.setColor(palette[colorType][0]);
		        					g.drawRect(7+GameData.landRects[b], 3+GameData.landRects[b+1],
		        							GameData.landRects[b+2]-2, GameData.landRects[b+3]-2);
		        					g.setColor(palette[colorType][1]);
		        					g.drawRect(8+GameData.landRects[b], 4+GameData.landRects[b+1],
		        							GameData.landRects[b+2]-4, GameData.landRects[b+3]-4);
		        				}
			        			
		        				// region name
		        				if (i == selected) {
		        		        	game.setFace(grid[i][3]);
		        	        		
		                            game.textRenderer.setAlign((byte) 3);
									game.textRenderer.drawText(g, GameData.regionNames[i],
		                            		game.scoreX, game.scoreY, game.pieceSize, game.pieceGap, -1);
		        				}
		        			}
    					}
        			}
        			break;
    			
				case 7: // win or lost game
					// decide which message we should write
					String endMessage;
					if (game.playerScore > game.opponentScore) {
						// win
						endMessage = "You won the game by " + Math.abs(game.playerScore-game.opponentScore) + " points.";
					} else if (game.playerScore == game.opponentScore) {
						// draw
						endMessage = "The game was a draw.";
					} else {
						// loss
						endMessage = "You lost the game by " + Math.abs(game.playerScore-game.opponentScore) + " points.";
					}

					game.setFace(0);
        			drawMessage(g, endMessage, (byte) 4, game.messageX, game.messageY-game.messageHeight/2, game.messageWidth, game.messageHeight*2);
					break;

				case 9: // verse
					// draw gameboard
					game.drawGrid(g, game.gridX, game.gridY, game.boardWidth, game.boardHeight, 0x9C9C9C);
        			
					short opponent = grid[selected][3];
					game.setFace(opponent);
					
					String quote;
					if (game.playerPoints > game.opponentPoints) {
						// Index [1] is the quote after a won land, [0] after a lost one.
						quote = GameData.opponentQuotes[opponent][1];
						expression = 2;
					} else {
						quote = GameData.opponentQuotes[opponent][0];
						expression = 0;
					}

					drawMessage(g, quote, (byte) 4, game.panelX, game.panelY, game.panelWidth, game.panelHeight);
					break;

        		case 3: // not connected
        			// draw gameboard
    				game.drawGrid(g, game.gridX, game.gridY, game.boardWidth, game.boardHeight, 0x9C9C9C);
        			
        			drawMessage(g, "You cannot play for this land yet. Conquer the lands indicated by an orange box first!",
        							(byte) 4, game.panelX, game.panelY, game.panelWidth, game.panelHeight);
		            game.setFace(0);
        			break;
					
        		case 4: // description for current selected land
        			// draw gameboard
    				game.drawGrid(g, game.gridX, game.gridY, game.boardWidth, game.boardHeight, 0x9C9C9C);
        			
        			drawMessage(g, GameData.regionDescriptions[selected], (byte) 4, game.panelX, game.panelY, game.panelWidth, game.panelHeight);
		            game.setFace(0);
            		break;
            		
            	case 5: // game n
					// turn counts finished games, so the game in progress is turn+1.
					drawMessage(g, " Game " + (turn+1), (byte) 3, game.messageX, game.messageY,
							game.messageWidth, game.messageHeight);
		            game.setFace(0);
					break;
					
        		case 8: // won or lost a new region
					String message;
					if (game.playerPoints > game.opponentPoints) {
						message = "You conquered a new land: " + GameData.regionNames[selected] + ".";
					} else {
						// This paint runs before update applies the loss in case 8, so the grid is
						// still unchanged here.
						message = "You lost a land: " + GameData.regionNames[findNeighbor(selected)] + ".";
					}

					drawMessage(g, message, (byte) 4, game.messageX, game.messageY-game.messageHeight/2, game.messageWidth, game.messageHeight*2);
		            game.setFace(0);
            		break;
            		
        		case 10: // game won
        			// draw gameboard
    				game.drawGrid(g, game.gridX, game.gridY, game.boardWidth, game.boardHeight, 0x9C9C9C);
        			
    				game.setFace(0);
        			drawMessage(g, "After defeating all of the six opponents, the council has unanimously elected you to be the next leader of "+
        							"Arkkadia. With the wisdom and patience you have shown in the tournament, you shall guide the planet "+
        							"for many years to come.", (byte) 4, game.panelX, game.panelY, game.panelWidth, game.panelHeight);
					break;
					
        		case 11: // game not won
        			// draw gameboard
    				game.drawGrid(g, game.gridX, game.gridY, game.boardWidth, game.boardHeight, 0x9C9C9C);
        			
        			drawMessage(g, "You have failed to prove your wisdom and knowledge. The council realized you can never be a leader worthy " +
        							"of Ardios.", (byte) 4, game.panelX, game.panelY, game.panelWidth, game.panelHeight);
		            game.setFace(0);
            		break;
			}
			
			// now draw menu on top of it (always visible)
			if (state != 1) {
				game.menuController.paint(g, game.menuX, game.menuY, game.menuWidth, game.menuHeight);
			}
			
			if (game.menuController.menuTransition.isFullyOpen()) {
				game.enableFlag(game.FLAG_PIECES);
				game.enableFlag(game.FLAG_OVERLAY);
				game.drawFace(g, expression != -1 ? expression : 0);
			}
		}
	}

	public void advanceSelection() {
		// Skips the home land 0 and any land that is not free or already conquered. Callers reach
		// this only with landCount > 0.
		do {
			selected = (byte) (++selected % 7);
			if (selected == 0) {
				selected++;
			}
		} while (!isLandFree(selected) || grid[selected][4] == 1);
	}
	
	public boolean isLandFree(int selectedLand) {
		boolean landFree = true;
		// pairs of (required land, land): a land is free once all its required lands are conquered
		for (int b = 1; b < GameData.landPairs.length; b+=2) {
			byte mainLand = GameData.landPairs[b];
			byte backLand = GameData.landPairs[b-1];
			if (mainLand == selectedLand && grid[backLand][4] == 0) {
				landFree = false;
			}
		}
		return landFree;
	}
	
	public byte findNeighbor(byte selected) {
		byte neighbors = 0;
		byte nextLand = 0;
		// Pairs are (required land, land). The last pair naming this land wins, and 0 is returned
		// if none does.
		for (int b = 0; b + 1 < GameData.landPairs.length; b+=2) {
			if (GameData.landPairs[b+1] == selected) {
				neighbors++;
				nextLand = GameData.landPairs[b];
			}
		}
		
		// With more than one required land, the land whose conquest order is 2 is returned. That
		// is the one conquered when landCount dropped to 2. Lands 1..6 are checked, and if none
		// matches the last required land found is used.
		if (neighbors > 1) {
			for (byte i = 1; i < 7; i++) {
				if (grid[i][6] == 2) {
					return i;
				}
			}
		}
		return nextLand;
	}
	
	public void setState(byte action) {
		state = action;
	}
}
