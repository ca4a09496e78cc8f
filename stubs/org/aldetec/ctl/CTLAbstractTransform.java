// Stand-in for the engine's base class of transformations compiled from CTL; no engine is present to run one.
package org.aldetec.ctl;

public abstract class CTLAbstractTransform {
}
