// Stand-in for the engine's DataRecordGenerate: base of Java transformations for the data generator.
package org.aldetec.component;

public abstract class DataRecordGenerate extends AbstractDataTransform {
}
