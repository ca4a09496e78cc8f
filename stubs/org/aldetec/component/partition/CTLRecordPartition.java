// Stand-in for the engine's CTLRecordPartition: base of CTL partition functions.
package org.aldetec.component.partition;

import org.aldetec.ctl.CTLAbstractTransform;

public abstract class CTLRecordPartition extends CTLAbstractTransform {
}
