// Stand-in for the engine's DataRecordDenormalize: base of Java transformations for Denormalizer.
package org.aldetec.component.denormalize;

import org.aldetec.component.AbstractDataTransform;

public abstract class DataRecordDenormalize extends AbstractDataTransform {
}
