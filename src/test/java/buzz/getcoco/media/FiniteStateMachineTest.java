/*
 * Checks one FiniteStateMachine transition, with a list as the context that each exit, entry and
 * row action appends to.
 */
package buzz.getcoco.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FiniteStateMachineTest {

    private enum State implements FiniteStateMachine.State { IDLE, RUNNING }

    private enum Event implements FiniteStateMachine.Event { GO }

    @Test
    public void movesOnAMatchingRowAndRefusesAnEventWithNone() {
        List<String> steps = new ArrayList<>();
        // Both state tables use log priority 0, so handleEvent never reaches Log.println in this
        // plain JUnit test.
        FiniteStateMachine<State, Event, List<String>> fsm = new FiniteStateMachine<>("machine", State.IDLE, steps,
                Collections.singletonList(new FiniteStateMachine.EventTable<>(Event.GO, State.IDLE, State.RUNNING,
                        context -> context.add("go"))),
                Arrays.asList(new FiniteStateMachine.StateTable<>(State.IDLE, 0, null, context -> context.add("exit")),
                        new FiniteStateMachine.StateTable<>(State.RUNNING, 0, context -> context.add("enter"), null)));

        fsm.handleEvent(Event.GO);
        // The order is IDLE's exit, then RUNNING's entry, then the row's action.
        assertEquals(Arrays.asList("exit", "enter", "go"), steps);
        assertTrue(fsm.toString(), fsm.toString().contains("machine") && fsm.toString().contains("RUNNING"));
        // No row has GO for RUNNING, so a second GO throws.
        assertThrows(IllegalStateException.class, () -> fsm.handleEvent(Event.GO));
    }
}
