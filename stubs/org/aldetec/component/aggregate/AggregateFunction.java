// Stand-in for the engine's AggregateFunction: an aggregation function: its name and whether it takes an input field.
package org.aldetec.component.aggregate;

public abstract class AggregateFunction {
	public abstract String getName();
	public boolean requiresInputField() { return true; }

	public static class Count extends AggregateFunction {
		public String getName() { return "count"; }
		@Override public boolean requiresInputField() { return false; }
	}
	public static class Named extends AggregateFunction {
		private final String name;
		protected Named(String name) { this.name = name; }
		public String getName() { return name; }
	}
	public static class Min extends Named { public Min() { super("min"); } }
	public static class Max extends Named { public Max() { super("max"); } }
	public static class Sum extends Named { public Sum() { super("sum"); } }
	public static class Avg extends Named { public Avg() { super("avg"); } }
	public static class First extends Named { public First() { super("first"); } }
	public static class Last extends Named { public Last() { super("last"); } }
	public static class CountUnique extends Named { public CountUnique() { super("countunique"); } }
}
