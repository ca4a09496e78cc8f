// Stand-in for the engine's DataRecordRollup: base of Java transformations for Rollup.
package org.aldetec.component.rollup;

import org.aldetec.component.AbstractDataTransform;

public abstract class DataRecordRollup extends AbstractDataTransform {
}
