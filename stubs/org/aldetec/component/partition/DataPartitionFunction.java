// Stand-in for the engine's DataPartitionFunction: base of Java partition functions.
package org.aldetec.component.partition;

import org.aldetec.component.AbstractDataTransform;

public abstract class DataPartitionFunction extends AbstractDataTransform {
}
