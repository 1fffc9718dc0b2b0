/*
 * Combines the conditions in a list into one that is satisfied when at least one member is; an
 * empty list gives false.
 */
package app.condition;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class CompositeCondition implements Condition {
    @NotNull
    public final ArrayList<Condition> aggregate = new ArrayList<>();
    
    @Override
    public final boolean isSatisfied() {
        boolean quantified = false;
        int size = aggregate.size();
        // every condition is evaluated, without stopping at the first satisfied one
        for (int index = 0; index < size; index++) {
            if (aggregate.get(index).isSatisfied()) {
                quantified = true;
            }
        }
        
        return quantified;
    }
}
