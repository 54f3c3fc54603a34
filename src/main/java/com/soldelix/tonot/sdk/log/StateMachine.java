/*
 * Holds one int state and a table of rules keyed by state and then by action. addRule fills the
 * table, and transit looks up the current state and the action and moves to the stored next state
 * when a rule exists.
 */
package com.soldelix.tonot.sdk.log;

import java.util.HashMap;
import java.util.Map;

/**
 * A state and the rules (state, action) -> next state that move it.
 */
public class StateMachine {

    private final Map<Integer, Map<Integer, Integer>> rules = new HashMap<>();
    private volatile int state;

    public void setInitialState(int state) {
        this.state = state;
    }

    public void addRule(int state, int action, int next) {
        Map<Integer, Integer> actions = rules.get(state);
        if (actions == null) {
            actions = new HashMap<>();
            rules.put(state, actions);
        }
        // A second rule for the same state and action replaces the first.
        actions.put(action, next);
    }

    public boolean hasRule(int state, int action) {
        Map<Integer, Integer> actions = rules.get(state);
        return actions != null && actions.containsKey(action);
    }

    /**
     * Moves to the state the rule for the current state and this action names; without such a
     * rule the state stays.
     */
    public void transit(int action) {
        if (hasRule(state, action)) {
            // Example: after addRule(0, 5, 1), transit(5) from state 0 gives state 1, while
            // transit(6) leaves it at 0.
            state = rules.get(state).get(action);
        }
    }

    public int getState() {
        return state;
    }
}
