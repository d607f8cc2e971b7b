package buzz.getcoco.media;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.function.Consumer;

/**
 * A table-driven state machine. Each event is looked up by the current state in the event tables,
 * the machine moves to that row's next state and runs the row's action with the context. It is
 * not thread safe: its owner handles events on one thread.
 */
final class FiniteStateMachine<S extends FiniteStateMachine.State, E extends FiniteStateMachine.Event, T> {

    private final String name;
    private final T context;
    private final List<EventTable<S, E, T>> eventTables;
    private final List<StateTable<S, E, T>> stateTables;
    private S currentState;

    FiniteStateMachine(String name, S initialState, T context, List<EventTable<S, E, T>> eventTables,
                       List<StateTable<S, E, T>> stateTables) {
        this.name = name;
        this.currentState = initialState;
        this.context = context;
        this.eventTables = eventTables;
        this.stateTables = stateTables;
    }

    /**
     * Moves to the next state of the row for this event and the current state, then runs its
     * action. Entering another state logs it and runs the exit and entry actions of the states.
     *
     * @throws IllegalStateException if no row has this event for the current state.
     */
    void handleEvent(E event) {
        // Rows are tried in list order and the first row matching both the event and the current
        // state wins, so a later row for the same pair never runs.
        for (EventTable<S, E, T> row : eventTables) {
            // States and events are compared by identity, which suits enum constants.
            if (row.event != event || row.currentState != currentState) {
                continue;
            }
            // A row that stays in the same state runs only its action: no exit, no log line and no
            // entry.
            if (row.nextState != currentState) {
                StateTable<S, E, T> exited = findStateTable(currentState);
                StateTable<S, E, T> entered = findStateTable(row.nextState);
                // A state with no table or no onExit is left without any action; if onExit throws,
                // the state stays as it was.
                if (null != exited && null != exited.onExit) {
                    exited.onExit.accept(context);
                }
                // Set before the log line and onEnter, so both see the new state.
                currentState = row.nextState;
                if (null != entered && 0 != entered.logPriority) {
                    Log.println(entered.logPriority, name, "entered " + currentState + " on " + event);
                }
                if (null != entered && null != entered.onEnter) {
                    entered.onEnter.accept(context);
                }
            }
            // The row's action runs last, so the order is exit, enter, action, as the test
            // asserts.
            if (null != row.action) {
                row.action.accept(context);
            }
            return;
        }
        // Reached only when no row matched; the state is left unchanged.
        throw new IllegalStateException(name + ": no transition for " + event + " in " + currentState);
    }

    @Nullable
    private StateTable<S, E, T> findStateTable(S state) {
        for (StateTable<S, E, T> stateTable : stateTables) {
            if (stateTable.state == state) {
                return stateTable;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        return "FiniteStateMachine{" +
                "name='" + name + '\'' +
                ", currentState=" + currentState +
                '}';
    }

    /** Marks the states of a machine. */
    interface State {
    }

    /** Marks the events of a machine. */
    interface Event {
    }

    /** One transition: in currentState, event moves to nextState and runs action, if any. */
    static final class EventTable<S extends State, E extends Event, T> {
        final E event;
        final S currentState;
        final S nextState;
        @Nullable
        final Consumer<T> action;

        EventTable(E event, S currentState, S nextState, @Nullable Consumer<T> action) {
            this.event = event;
            this.currentState = currentState;
            this.nextState = nextState;
            this.action = action;
        }
    }

    /**
     * What happens on entering and leaving a state: logPriority is the android.util.Log priority
     * of the line logged on entry, 0 for none; onEnter and onExit run with the context, if set.
     */
    static final class StateTable<S extends State, E extends Event, T> {
        final S state;
        final int logPriority;
        @Nullable
        final Consumer<T> onEnter;
        @Nullable
        final Consumer<T> onExit;

        StateTable(S state, int logPriority, @Nullable Consumer<T> onEnter, @Nullable Consumer<T> onExit) {
            this.state = state;
            this.logPriority = logPriority;
            this.onEnter = onEnter;
            this.onExit = onExit;
        }
    }
}
