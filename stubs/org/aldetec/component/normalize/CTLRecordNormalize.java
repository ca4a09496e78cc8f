// Stand-in for the engine's CTLRecordNormalize: base of CTL transformations for Normalizer.
package org.aldetec.component.normalize;

import org.aldetec.ctl.CTLAbstractTransform;

public abstract class CTLRecordNormalize extends CTLAbstractTransform {
}
