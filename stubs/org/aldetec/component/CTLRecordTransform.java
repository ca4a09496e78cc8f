// Stand-in for the engine's CTLRecordTransform: base of CTL transformations for Reformat.
package org.aldetec.component;

import org.aldetec.ctl.CTLAbstractTransform;

public abstract class CTLRecordTransform extends CTLAbstractTransform {
}
