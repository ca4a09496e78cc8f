package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.editors.mapping.modular.MappingItem;
import com.tordarel.gui.jface.dialogs.FieldKeyDialog.FieldKey;
import com.tordarel.gui.model.Port;

import org.eclipse.swt.widgets.Shell;
import org.aldetec.data.Defaults;

/**
 * Dialog for specifying key mapping between master and slave ports.
 * 
 */
public class JoinKeyDialog extends AbstractMappingDialog{
	
	public JoinKeyDialog(Shell parentShell, String keyMapping, Port masterPort, Port[] slavePorts) {
		super(parentShell, keyMapping, masterPort, slavePorts);
	}
	
	/**
	 * This method creates key_mapping string describing the mapping
	 * between master and slave components
	 */
	@Override
	protected String buildKeyMapping(){
		//key mappings of all slaves
		FieldKey[] keyValues = keyFields.toArray(new FieldKey[keyFields.size()]);
		// One row per slave, one column per key field; cells stay null where a key field has no
		// slave field mapped.
		String[][] slaveValue = new String[slavePorts.length][keyValues.length];

		for (int j = 0; j < slaveValue.length; j++) {
			// Row j holds the mapping edited in the tab of slave j.
			MappingItem[] mapping = mappingEditors.get(slavePorts[j]).getMapping();
			for (int i = 0; i < slaveValue[j].length; i++) {
				if(mapping[i] != null && mapping[i].getSource() != null){
					slaveValue[j][i] = ((FieldKey)mapping[i].getSource()).getName();
				}
			}
		}
		//create key from key mapping
		StringBuilder result = new StringBuilder();
		for(int j =0; j < slaveValue.length; j++) {
			int start = result.length();
			for(int i = 0; i < keyValues.length; i++) {
				if(slaveValue[j][i] != null) {
					result.append(Defaults.CLOVER_FIELD_INDICATOR);
					result.append(keyValues[i].getName());
					result.append('=');
					result.append(Defaults.CLOVER_FIELD_INDICATOR);
					result.append(slaveValue[j][i]);
					result.append(Defaults.Component.KEY_FIELDS_DELIMITER);
				}
			}
			// Turns the last field delimiter of each slave into '#', the separator between slaves;
			// if a slave has no mapped field at all, an empty entry followed by '#' is added.
			if (result.length() > start) {
				result.setCharAt(result.length() - 1, '#');
			} else {
				result.append('#');
			}
		}
		// Drops the trailing '#', so two slaves each mapping one field give "$a=$x#$a=$y" when the
		// indicator is '$'.
		return result.substring(0, result.length() - 1);
	}
}
