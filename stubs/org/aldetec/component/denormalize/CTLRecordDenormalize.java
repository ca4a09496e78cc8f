// Stand-in for the engine's CTLRecordDenormalize: base of CTL transformations for Denormalizer.
package org.aldetec.component.denormalize;

import org.aldetec.ctl.CTLAbstractTransform;

public abstract class CTLRecordDenormalize extends CTLAbstractTransform {
}
