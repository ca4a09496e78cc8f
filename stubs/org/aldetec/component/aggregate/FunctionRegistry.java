// Stand-in for the engine's FunctionRegistry: the aggregation functions by name.
package org.aldetec.component.aggregate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FunctionRegistry {
	private final Map<String, Class<? extends AggregateFunction>> functions = new LinkedHashMap<String, Class<? extends AggregateFunction>>();

	public FunctionRegistry() {
		functions.put("count", AggregateFunction.Count.class);
		functions.put("min", AggregateFunction.Min.class);
		functions.put("max", AggregateFunction.Max.class);
		functions.put("sum", AggregateFunction.Sum.class);
		functions.put("avg", AggregateFunction.Avg.class);
		functions.put("first", AggregateFunction.First.class);
		functions.put("last", AggregateFunction.Last.class);
		functions.put("countunique", AggregateFunction.CountUnique.class);
	}
	public List<String> getFunctionNames() { return new ArrayList<String>(functions.keySet()); }
	public Class<? extends AggregateFunction> getFunction(String name) { return functions.get(name); }
}
