/*
 * Edits OrderedKey rows in a viewer with a key-name column and an order column. getValue and
 * modify exchange orderings with the cell editor as indices 0 to 3, standing for ASC, DESC, AUTO
 * and IGNORE in that order. Every modify call refreshes the viewer.
 */
package com.tordarel.gui.jface;

import com.tordarel.gui.jface.dialogs.JFaceDialogsMessages;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Item;
import org.aldetec.enums.OrderEnum;
import org.aldetec.util.joinKey.OrderedKey;

public class OrderedKeyCellModifier implements ICellModifier {
        private Viewer viewer;
        public OrderedKeyCellModifier(Viewer viewer) {
                this.viewer = viewer;
        }

        /**
         * Only the order column can be edited.
         */
        public boolean canModify(Object element, String property) {
        	if(JFaceDialogsMessages.KeyEditorOrderedViewer_order.equals(property)){
        		return true;
        	}
        	return false;
        }

        /**
         * A key's name comes back for the key column and its ordering index for the order column;
         * other properties give null. For example, a DESC key gives 1.
         */
        public Object getValue(Object element, String property) {
                OrderedKey keyOrdered = (OrderedKey) element;
                if(JFaceDialogsMessages.KeyEditorOrderedViewer_key.equals(property)){
                	return keyOrdered.getKeyName();
                } else if(JFaceDialogsMessages.KeyEditorOrderedViewer_order.equals(property)){
                	if(keyOrdered.getOrdering() == OrderEnum.ASC){
            			return Integer.valueOf(0);
            		}else if(keyOrdered.getOrdering() == OrderEnum.DESC){
            			return Integer.valueOf(1);
            		}else if(keyOrdered.getOrdering() == OrderEnum.AUTO){
            			return Integer.valueOf(2);
            		}else if(keyOrdered.getOrdering() == OrderEnum.IGNORE){
            			return Integer.valueOf(3);
            		}
                	// Any other ordering, including null, maps to -1, which modify's switch
                	// ignores.
                	return Integer.valueOf(-1);
                }
                
                return null;
        }

        public void modify(Object element, String property, Object value) {
                // JFace may pass the table Item rather than the row; the OrderedKey is taken from
                // its data.
                if (element instanceof Item)
                        element = ((Item) element).getData();
                OrderedKey keyOrdered = (OrderedKey) element;
                if(JFaceDialogsMessages.KeyEditorOrderedViewer_key.equals(property)){
                	keyOrdered.setKeyName((String)value);
                } else if(JFaceDialogsMessages.KeyEditorOrderedViewer_order.equals(property)){
                	// The value is the chosen index, so choosing 3 sets IGNORE. Indices outside 0
                	// to 3 leave the ordering unchanged, but the viewer is still refreshed.
                	switch ((Integer) value) {
                	case 0:
                		keyOrdered.setOrdering(OrderEnum.ASC);
                		break;
                	case 1:
                		keyOrdered.setOrdering(OrderEnum.DESC);
                		break;
                	case 2:
                		keyOrdered.setOrdering(OrderEnum.AUTO);
                		break;
                	case 3:
                		keyOrdered.setOrdering(OrderEnum.IGNORE);
                		break;
    				default:
    					break;
                	}
                }
                viewer.refresh();
        }
}
