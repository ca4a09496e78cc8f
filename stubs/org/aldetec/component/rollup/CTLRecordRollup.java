// Stand-in for the engine's CTLRecordRollup: base of CTL transformations for Rollup.
package org.aldetec.component.rollup;

import org.aldetec.ctl.CTLAbstractTransform;

public abstract class CTLRecordRollup extends CTLAbstractTransform {
}
