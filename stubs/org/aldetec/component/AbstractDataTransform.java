// Stand-in for the engine's AbstractDataTransform: base of the Java transformations a component runs.
package org.aldetec.component;

public abstract class AbstractDataTransform {
}
