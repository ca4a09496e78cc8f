// Stand-in for the engine's CTLRecordGenerate: base of CTL transformations for the data generator.
package org.aldetec.component;

import org.aldetec.ctl.CTLAbstractTransform;

public abstract class CTLRecordGenerate extends CTLAbstractTransform {
}
