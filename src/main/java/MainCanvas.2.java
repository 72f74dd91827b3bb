import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public static int status;
    public static int statusExtra;
    public static int[] statusValues;
    public static boolean enabledFlag;
    public static boolean pendingFlag;
    public static boolean featureUnlocked;
    public static final int[] groupSizes;
    public static int[] categoryIds;
    public static int counter;
    public static int currentGroup;
    public static int titleImageIndex;
    public static int currentItem;
    public static short[] itemData;
    public static short[] itemValues;
    public static boolean[] categoryUnlocked;
    public static int amountSecondary;
    public static int amountPrimary;
    public static MainCanvas instance;
    public static boolean firstVisitHandled;
    public static final byte[] staticBytes;
    public static int[] layoutBuffer;
    public static int[] activeLayout;
    public static int layoutBase;
    public static int contentHeight;
    public static int viewHeight;
    public static int scrollOffset;
    public static int scrollTarget;
    public static int scrollDelay;
    public static int contentNode;
    public static int focusedButton;
    public static int animationTick;
    public static boolean layoutChanged;
    public static int[] layoutNodes;
    public static int[] buttonNodes;
    public static int playerIndex;
    public static int valueFieldWidth;
    public int[] menuData;
    public int screenId;
    public int selectedIndex;
    public int[] purchaseSlots;
    private Player[] players;
    public GameMidlet midlet;

    /**
     * Builds the layout for a screen; definition[1] holds the flags that pick the layout, list
     * mode and buttons.
     */
    private void buildScreen(int screen, int[] definition) {
        int flags = definition[1];
        prepareScreen();
        int spare = 0;
        resetBuffer(layoutBuffer, layoutBase, false);
        int layoutId = 231;
        int panelSlot = 14;
        contentNode = 6;
        if ((flags & 0x20000) != 0) {
            layoutId = 233;
            panelSlot = 13;
            contentNode = 5;
        }
        // This is checked last, so when both bits are set layout 232 wins.
        if ((flags & 0x40000) != 0) {
            layoutId = 232;
            panelSlot = 21;
            contentNode = 6;
        }
        layoutNodes = loadLayout(layoutBuffer, layoutId);
        contentHeight = 0;
        scrollTarget = 0;
        scrollOffset = 0;
        scrollDelay = 3000;
        // contentNode held a slot in layoutNodes until now; from here it is the node itself.
        contentNode = layoutNodes[contentNode];
        int itemStatus;
        // Only layout 232 shows a status colour; status 3 leaves the marker unchanged.
        if (layoutId == 232 && (itemStatus = getItemStatus(currentItem, playerIndex)) != 3) {
            layoutBuffer[layoutNodes[10] + 9] = GameMidlet.getTable(230)[itemStatus];
            layoutBuffer[layoutNodes[9] + 4] = 1;
        }
        if ((flags & 0x30000000) != 0) {
            setNodeText(layoutBuffer, contentNode, getText(menuData[0]), -1);
            int groupNode = -1;
            int lineHeight = getLineHeight(1);
            int sideBottom = 0;
            int y = -2;
            // menu entries are stored four ints each, starting at index 4
            for (int entry = 0; entry < menuData[2]; entry++) {
                int base = 4 + entry * 4;
                // The low bits hold the entry's first node index (layoutBuffer[0] is the next free
                // node) and the top byte counts its nodes, so each +16777216 (1 << 24) adds one
                // node, 33554432 adds two, and 117440512 adds seven.
                menuData[base + 2] = layoutBuffer[0] | 0x1000000;
                y += 2;
                // A new group starts with a background of height 0, which is set when the group
                // closes.
                if (groupNode == -1) {
                    groupNode = layoutBuffer[0];
                    addFilledRect(layoutBuffer, 0, y, layoutNodes[panelSlot], 157, 0, 16777215, 1);
                    y += 2;
                    menuData[base + 2] += 16777216;
                }
                int entryNode = layoutBuffer[0];
                int kind;
                if ((kind = menuData[base + 1] & 0xfff) != 0) {
                    // The 9 px colour swatch and the value field end at x = 155; for example a
                    // width of 40 puts the swatch at 106.
                    int valueX = 155 - valueFieldWidth - 9;
                    if (kind >= 150 && kind <= 152) {
                        int valueIndex;
                        // Rows 151 and 152 undo the gap added at the top of the loop, so the three
                        // value rows stack one pixel apart.
                        if ((valueIndex = kind - 150) != 0) {
                            y -= 2;
                        }
                        addFilledRect(layoutBuffer, valueX, y, layoutNodes[panelSlot], 9, lineHeight, GameMidlet.getTable(230)[valueIndex], 1);
                        addFilledRect(layoutBuffer, valueX + 9, y, layoutNodes[panelSlot], valueFieldWidth, lineHeight, 10066329, 1);
                        addText(layoutBuffer, valueX + 9 + (valueFieldWidth >> 1), y, layoutNodes[panelSlot],
                                formatValue(itemData[currentItem * 10 + 1 + valueIndex], itemData[currentItem * 10 + 0] & 7), 0, 1,
                                17, 1, 0);
                        menuData[base + 2] += 33554432;
                        y += lineHeight;
                        if (valueIndex != 2) {
                            y++;
                        } else {
                            // The last value row sets the group background's width (field 7) to
                            // end 2 px past the value field.
                            layoutBuffer[groupNode + 7] = valueX + 9 + valueFieldWidth + 2;
                        }
                    } else if (kind == 160) {
                        addValueRow(panelSlot, y, lineHeight, 1, 0, 10066329, 243, formatValue(itemData[currentItem * 10 + 1], 1));
                        menuData[base + 2] += 50331648;
                        y += lineHeight + 1 - 2;
                    } else if (kind == 170) {
                        addValueRow(panelSlot, y, lineHeight, 1, 0, 10066329, 240, formatValue(itemValues[currentItem], itemData[currentItem * 10 + 0] & 7));
                        menuData[base + 2] += 50331648;
                        y += lineHeight;
                    } else if (kind == 171) {
                        addValueRow(panelSlot, y, lineHeight, 1, 0, 10066329, 242, formatValue(amountPrimary, itemData[currentItem * 10 + 0] & 7));
                        int nextY = y + (lineHeight + 1);
                        addValueRow(panelSlot, nextY, lineHeight, 611, 16777215, 6710886, 241, formatValue(amountSecondary, itemData[currentItem * 10 + 0] & 7));
                        menuData[base + 2] += 117440512;
                        y = nextY + lineHeight;
                    }
                    if (kind == 100) {
                        addImage(layoutBuffer, GameMidlet.getTable(206)[titleImageIndex], 917761, 1);
                        // Subtraction binds before the shift, so this centres the image in 149 px;
                        // for example a width of 49 gives x = 50.
                        layoutBuffer[entryNode + 1] = 149 - layoutBuffer[entryNode + 7] >> 1;
                        layoutBuffer[entryNode + 2] = y;
                        y += layoutBuffer[entryNode + 8];
                    }
                    if (kind == 101) {
                        addImage(layoutBuffer, GameMidlet.getTable(199)[itemData[currentItem * 10 + 6]], 917761, 1);
                        layoutBuffer[entryNode + 1] = 2;
                        layoutBuffer[entryNode + 2] = y;
                        sideBottom = y + layoutBuffer[entryNode + 8];
                        // This cancels the next entry's gap so text starts beside the image, and
                        // sideBottom keeps flag 0x1000 entries below it.
                        y -= 2;
                        layoutBuffer[groupNode + 7] = layoutBuffer[entryNode + 7] + 4;
                    }
                    layoutBuffer[entryNode + 5] = layoutNodes[panelSlot];
                } else {
                    String label;
                    if ((label = getText(menuData[base + 0])) != null) {
                        int category = -1;
                        int maxWidth = 149;
                        // Labels -140 to -145 are category entries; -140 - label maps them to
                        // categoryIds 0..5, and the label width leaves room for a count like "
                        // 8/8".
                        if (menuData[base + 0] > -146 && menuData[base + 0] <= -140) {
                            category = categoryIds[-140 - menuData[base + 0]];
                            maxWidth = 149 - textWidth(1, " 8/8");
                        }
                        if ((flags & 0x10000000) != 0) {
                            addFilledRect(layoutBuffer, 2, y, layoutNodes[panelSlot], 153, lineHeight, 10066329, 1);
                            menuData[base + 2] += 16777216;
                        }
                        int textNode = addText(layoutBuffer, 4, y, layoutNodes[panelSlot], getText(menuData[base + 0]), 0, 1, 20, 1, maxWidth);
                        if ((flags & 0x10000000) != 0) {
                            // Nodes are 10 ints apart, so entryNode + 10 is the label just added,
                            // and the background becomes one pixel taller than the label.
                            layoutBuffer[entryNode + 8] = layoutBuffer[entryNode + 10 + 8] + 1;
                        }
                        int showLock = 0;
                        if ((menuData[base + 1] & 0x4000) != 0) {
                            addText(layoutBuffer, 153, y, layoutNodes[panelSlot], getText(225), 0, 1, 24, 1, 0);
                            menuData[base + 2] += 16777216;
                            attachToggle(entry);
                        } else if (menuData[base + 0] > -146 && menuData[base + 0] <= -140) {
                            if (categoryUnlocked[categoryIds[entry]]) {
                                int total = 0;
                                int done = 0;
                                int groupStart = 0;
                                // Items are stored group after group, so the current group starts
                                // after the summed sizes of earlier groups.
                                for (int group = 0; group < currentGroup; group++) {
                                    groupStart += groupSizes[group];
                                }
                                for (int offset = 0; offset < groupSizes[currentGroup]; offset++) {
                                    if (itemData[(groupStart + offset) * 10 + 7] == category) {
                                        total++;
                                        // A status below 3 counts as done.
                                        if (getItemStatus(groupStart + offset, playerIndex) < 3) {
                                            done++;
                                        }
                                    }
                                }
                                String progress;
                                if (currentGroup != 2) {
                                    progress = new StringBuffer().append(String.valueOf(done)).append("/")
                                            .append(String.valueOf(total)).toString();
                                } else {
                                    progress = " ";
                                }
                                // The count sits on the label's last line, even when the label
                                // wraps.
                                addText(layoutBuffer, 153, y + layoutBuffer[entryNode + 8] - lineHeight, layoutNodes[panelSlot], progress, 0, 1, 24, 1, 0);
                                menuData[base + 2] += 16777216;
                            } else {
                                showLock = 1;
                                appendText(layoutBuffer, textNode, getText(286), maxWidth);
                            }
                        }
                        // This action shows a lock until featureUnlocked is set.
                        if (menuData[base + 3] == 1073743618 && !featureUnlocked) {
                            showLock = 1;
                        }
                        if (showLock != 0) {
                            int lockNode = layoutBuffer[0];
                            addImage(layoutBuffer, 441, 917761, 1);
                            layoutBuffer[lockNode + 5] = layoutNodes[panelSlot];
                            layoutBuffer[lockNode + 1] = 153 - layoutBuffer[lockNode + 7];
                            layoutBuffer[lockNode + 2] = y + (layoutBuffer[entryNode + 8] - layoutBuffer[lockNode + 8] >> 1);
                            menuData[base + 2] += 16777216;
                        }
                        y += layoutBuffer[entryNode + 8];
                    } else {
                        // entry without text is hidden and skipped by the selection
                        menuData[base + 2] = -1;
                        y -= 2;
                        if (selectedIndex == entry) {
                            selectedIndex++;
                        }
                    }
                }
                if ((menuData[base + 1] & 0x1000) != 0 && sideBottom > y) {
                    y = sideBottom;
                }
                // A group closes on the last entry or on flag 0x2000, and its background height is
                // set from the group's top to y.
                if (entry == menuData[2] - 1 || (menuData[base + 1] & 0x2000) != 0) {
                    y += 2;
                    layoutBuffer[groupNode + 8] = y - layoutBuffer[groupNode + 2];
                    groupNode = -1;
                }
            }
            contentHeight = y;
            viewHeight = layoutBuffer[layoutNodes[panelSlot] + 8];
            // Three pixels of overflow are tolerated; the five nodes before panelSlot are the
            // scroll bar, hidden by clearing bit 0 of field 4.
            if (contentHeight - 3 <= viewHeight) {
                // content fits: hide the scroll bar nodes
                for (int node = 0; node < 5; node++) {
                    layoutBuffer[layoutNodes[panelSlot - 5 + node] + 4] &= ~1;
                }
            } else {
                // The thumb shrinks by view/content and multiplies first so integer division keeps
                // precision; for example 100 * 150 / 300 gives 50.
                layoutBuffer[layoutNodes[panelSlot - 1] + 8] = layoutBuffer[layoutNodes[panelSlot - 1] + 8] * viewHeight / contentHeight;
            }
        } else if (screenId == 228) {
            // Screen 228 clears the buffer and draws a full 176x220 white screen with a centred
            // image.
            resetBuffer(layoutBuffer, 0, true);
            addBox(layoutBuffer, 0, 0, 0, 176, 220, 1);
            addFilledRect(layoutBuffer, 0, 0, 0, 176, 220, 16777215, 1);
            int imageNode = addImage(layoutBuffer, 331, 917761, 1);
            layoutBuffer[imageNode + 1] = 176 - layoutBuffer[imageNode + 7] >> 1;
            layoutBuffer[imageNode + 2] = 220 - layoutBuffer[imageNode + 8] >> 1;
        }
        layoutChanged = true;
        animationTick = 0;
        addBox(layoutBuffer, 0, 0, 0, 176, 220, 1);
        // The button bar is loaded only when the two low flag bits are clear.
        if ((flags & 3) == 0) {
            focusedButton = 0;
            buttonNodes = loadLayout(layoutBuffer, 225);
            // Unless HO-BuySetup mentions "exit", purchase slots still marked -1000 reset to -1
            // with zeroed fields.
            if (screen == 228 && (((MIDlet) midlet).getAppProperty("HO-BuySetup") == null
                    || ((MIDlet) midlet).getAppProperty("HO-BuySetup").indexOf("exit") == -1)) {
                if (purchaseSlots[4] == -1000) {
                    purchaseSlots[4] = -1;
                    purchaseSlots[6] = 0;
                    purchaseSlots[7] = 0;
                }
                if (purchaseSlots[8] == -1000) {
                    purchaseSlots[8] = -1;
                    purchaseSlots[10] = 0;
                    purchaseSlots[11] = 0;
                }
            }
            finishLayout(layoutBuffer, false, false);
        }
        activeLayout = layoutBuffer;
        // The sound plays once, on the first visit to screen 536.
        if (screen == 536 && !firstVisitHandled) {
            instance.playSound(0, 213, 1, false);
            firstVisitHandled = true;
        }
    }

    /**
     * Any value of the property counts, even one without "exit".
     */
    private boolean hasBuySetup() {
        if (((MIDlet) midlet).getAppProperty("HO-BuySetup") != null) {
            return true;
        }
        return false;
    }
}
