/*
 * Converts an approximative join key string into rows of a field mapping table and back again.
 * parseKeyMapping splits the string and builds one MappingItem per key, whose target is the master
 * field and whose source is the matched slave field. It stores each key's maximum difference,
 * weight and four strength flags as row properties, and it defines the six editable property
 * columns. buildKeyMapping later reads the edited rows of the first slave port's mapping editor.
 * It writes them back in the '=' form that parseKeyMapping hands to initNewJoinKey, reusing the
 * same property keys, so the flag order must stay aligned between the two methods.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.editors.mapping.modular.MappingItem;
import com.tordarel.gui.editors.mapping.modular.MappingProperty;
import com.tordarel.gui.editors.mapping.modular.StringLabelProvider;
import com.tordarel.gui.jface.dialogs.FieldKeyDialog.FieldKey;
import com.tordarel.gui.jface.viewers.CommonCellEditor;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.primitive.ExDouble;
import com.tordarel.gui.model.primitive.ExInteger;

import java.text.MessageFormat;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.component.AproxMergeJoin;
import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.util.joinKey.AproximativeJoinKey;
import org.aldetec.util.joinKey.JoinKeyUtils;
import org.aldetec.util.string.StringUtils;

/**
 * Advanced key editor dialog for approximative join keys.
 * @see AproxMergeJoin
 *
 */
public class AproxJoinKeyDialog extends KeyMappingDialog {

	private StringLabelProvider labelProvider = new StringLabelProvider();
	/**
	 * Slave field names read at the key's own index when a parsed key names no slave; when this is
	 * null, the master field name is reused for the slave lookup instead.
	 */
	private String[] slaveOverrideKeys;
	
	private static final String errorTitle = JFaceDialogsMessages.AproxJoinKeyDialog_error_title;
	private static final String fieldNotFoundMessage = JFaceDialogsMessages.AproxJoinKeyDialog_error_field_not_found;
	
	private static final String maxDifferenceLabel = JFaceDialogsMessages.AproxJoinKeyDialog_property_max_difference;
	private static final String weightLabel = JFaceDialogsMessages.AproxJoinKeyDialog_property_weight;
	private static final String identicalLabel = JFaceDialogsMessages.AproxJoinKeyDialog_property_identical;
	private static final String tertiaryLabel = JFaceDialogsMessages.AproxJoinKeyDialog_property_tertiary;
	private static final String secondaryLabel = JFaceDialogsMessages.AproxJoinKeyDialog_property_secondary;
	private static final String primaryLabel = JFaceDialogsMessages.AproxJoinKeyDialog_property_primary;

	/**
	 * Property keys shared by parseKeyMapping, the MappingProperty columns and buildKeyMapping;
	 * changing one in only one of these places breaks the round trip.
	 */
	private static final String maxDifferenceKey = "maxDifference";
	private static final String weightKey = "weight";
	private static final String identicalKey = "identical";
	private static final String tertiaryKey = "tertiary";
	private static final String secondaryKey = "secondary";
	private static final String primaryKey = "primary";
	
	/**
	 * Shared column widths for the property table; the identical column uses its own literal width
	 * instead.
	 */
	private static final int wideColumnWidth = 85;
	private static final int narrowColumnWidth = 60;
	private static final int extraWideColumnWidth = 130;
	
	public AproxJoinKeyDialog(Shell parentShell, String keyMapping, String[] slaveOverrideKey, Port masterPort, Port[] slavePorts) {
		super(parentShell, keyMapping, masterPort, slavePorts);
		
		this.slaveOverrideKeys = slaveOverrideKey;
	}

	@Override
	protected void parseKeyMapping() {
		
		// A blank mapping yields no tokens, so the table starts empty rather than with one empty
		// key.
		String keyString[] = !StringUtils.isBlank(keyMapping) ? keyMapping.split(Defaults.Component.KEY_FIELDS_DELIMITER_REGEX) : new String[0];
		AproximativeJoinKey[] keys;
		// Only the first token decides the format: if it contains '=', every token is parsed as a
		// master=slave key, otherwise every token is parsed as a master-only key.
		if (keyString.length > 0 && keyString[0].indexOf('=') != -1) {
			keys = AproxMergeJoin.initNewJoinKey(keyString);
		} else if (keyString.length > 0 ) {
			keys = AproxMergeJoin.initOldJoinKey(keyString);
		} else {
			keys = new AproximativeJoinKey[0];
		}
		
		mappingItems[0] = new MappingItem[keys.length];
		
		for (int i = 0; i < keys.length; i++) {
			Properties properties = new Properties();
			// Strength flags are read by position: index 0 is identical, 1 tertiary, 2 secondary
			// and 3 primary, and buildKeyMapping writes them back in that same order.
			properties.put(maxDifferenceKey, new ExInteger(java.lang.Integer.valueOf(keys[i].getMaxDiffrence())));
			properties.put(weightKey, new ExDouble(Double.valueOf(keys[i].getWeight())));
			properties.put(identicalKey, Boolean.valueOf(keys[i].getStrength()[0]));
			properties.put(tertiaryKey, Boolean.valueOf(keys[i].getStrength()[1]));
			properties.put(secondaryKey, Boolean.valueOf(keys[i].getStrength()[2]));
			properties.put(primaryKey, Boolean.valueOf(keys[i].getStrength()[3]));
			
			String masterName;
			String slaveName;
			DataFieldMetadata masterField;
			DataFieldMetadata slaveField;
			// The slave name comes from the key itself first. If the key has none and no overrides
			// were given, the master's own field name is used, e.g. a master-only key on id looks
			// up id in the slave metadata. Otherwise the name is taken from slaveOverrideKeys at
			// this key's index.
			if (keys[i].getSlave() != null) {
				String fieldName[] = JoinKeyUtils.splitFieldName(keys[i].getSlave());
				slaveName = fieldName[1];
				slaveField = slaveMetadata[0].getField(slaveName);
			} else if (slaveOverrideKeys == null) {
				String fieldName[] = JoinKeyUtils.splitFieldName(keys[i].getMaster());
				slaveName = fieldName[1];
				slaveField = slaveMetadata[0].getField(slaveName);
			} else {
				slaveName = slaveOverrideKeys[i];
				slaveField = slaveMetadata[0].getField(slaveName);
			}
			// A missing slave field only raises a warning; the row is still created, with no
			// source.
			if (slaveField == null) {
				MessageDialog.openWarning(getShell(),errorTitle.toString(), MessageFormat.format(fieldNotFoundMessage.toString(), slaveName, slaveMetadata[0].getName())); 
			}
			
			String fieldName[] = JoinKeyUtils.splitFieldName(keys[i].getMaster());
			masterName = fieldName[1];
			masterField = masterMetadata.getField(masterName);
			// The row and its key field are registered even when masterField is null, and the
			// warning for that case comes only afterwards.
			mappingItems[0][i] = new MappingItem(new FieldKey(masterField), properties);
			if (slaveField != null) {
				mappingItems[0][i].setSource(new FieldKey(slaveField));
			} else {
				mappingItems[0][i].setSource(null);
			}
			
			addKeyField(new FieldKey(masterField));
			
			if (masterField == null) {
				MessageDialog.openWarning(getShell(),errorTitle.toString(), MessageFormat.format(fieldNotFoundMessage.toString(), masterName, masterMetadata.getName())); 
			}
		}
		
		// Each column pairs a label, its property key, a default value (0, 1.0, or true for each
		// flag) and an editor: typed editors for the two numbers, checkboxes for the four flags.
		MappingProperty maxDiff = new MappingProperty(maxDifferenceLabel.toString(), maxDifferenceKey, 0, new CommonCellEditor(ExInteger.class));
		maxDiff.setColumnWidth(wideColumnWidth);
		maxDiff.setLabelProvider(labelProvider);
		MappingProperty weight = new MappingProperty(weightLabel.toString(), weightKey, 1.0, new CommonCellEditor(ExDouble.class));
		weight.setColumnWidth(narrowColumnWidth);
		weight.setLabelProvider(labelProvider);
		MappingProperty identical = new MappingProperty(identicalLabel.toString(), identicalKey, true, new CheckboxCellEditor());
		identical.setColumnWidth(65);
		identical.setLabelProvider(labelProvider);
		MappingProperty tertiary = new MappingProperty(tertiaryLabel.toString(), tertiaryKey, true, new CheckboxCellEditor());
		tertiary.setColumnWidth(narrowColumnWidth);
		tertiary.setLabelProvider(labelProvider);
		MappingProperty secondary = new MappingProperty(secondaryLabel.toString(), secondaryKey, true, new CheckboxCellEditor());
		secondary.setColumnWidth(wideColumnWidth);
		secondary.setLabelProvider(labelProvider);
		MappingProperty primary = new MappingProperty(primaryLabel.toString(), primaryKey, true, new CheckboxCellEditor());
		primary.setColumnWidth(narrowColumnWidth);
		primary.setLabelProvider(labelProvider);
		
		properties = new MappingProperty[] {maxDiff, weight, identical, tertiary, secondary, primary};
		
	}

	@Override
	protected String buildKeyMapping() {
		// The value is reset first, so that an empty key field set returns an empty string rather
		// than an earlier mapping.
		value = "";
		
		if (!keyFields.isEmpty()) {
			StringBuilder mappingValue = new StringBuilder();
			
			// Only the first slave port's editor is read, matching parseKeyMapping, which fills
			// only mappingItems[0].
			for (MappingItem mappingItem : mappingEditors.get(slavePorts[0]).getMapping()) {
				mappingValue.append(Defaults.CLOVER_FIELD_INDICATOR);
				mappingValue.append(((FieldKey)mappingItem.getTarget()).getName());
				mappingValue.append('=');
				FieldKey sourceField = ((FieldKey)mappingItem.getSource());
				if (sourceField != null) {
					mappingValue.append(Defaults.CLOVER_FIELD_INDICATOR);
					mappingValue.append(sourceField.getName());
				} else {
					// A row without a source is written with the literal <null> in the slave
					// position.
					mappingValue.append("<null>");
				}
				// Properties are appended through their string form in flag order, e.g. target a
				// and source b with default values give indicator, a, '=', indicator, b, then (0
				// 1.0 true true true true);.
				mappingValue.append('(');
				mappingValue.append(mappingItem.getProperties().get(maxDifferenceKey));
				mappingValue.append(' ');
				mappingValue.append(mappingItem.getProperties().get(weightKey));
				mappingValue.append(' ');
				mappingValue.append(mappingItem.getProperties().get(identicalKey));
				mappingValue.append(' ');
				mappingValue.append(mappingItem.getProperties().get(tertiaryKey));
				mappingValue.append(' ');
				mappingValue.append(mappingItem.getProperties().get(secondaryKey));
				mappingValue.append(' ');
				mappingValue.append(mappingItem.getProperties().get(primaryKey));
				mappingValue.append(");");
			}
			
			// Drops the ';' appended after the last key, so keys are separated by ';' but not
			// terminated by it.
			value = mappingValue.substring(0, mappingValue.length() - 1);
		}
		
		return value;
	}

}
