/*
 * Checks JsonParser.fromJson on two bean types. Unknown keys are expected to be skipped, and a
 * nested array to fill a list of beans. JSON numbers are expected to land in String fields, a
 * quoted number in an int field, and an absent object to stay null.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ellazo.javabean.Agent_status;
import com.ellazo.javabean.CallQueueStatus;
import com.ellazo.javabean.UserPBXConfig;

import org.junit.Test;

public class JsonParserTest {

    @Test
    public void presenceEventFillsNestedBeanList() {
        // The "unknown" key matches no field and is expected to be ignored rather than fail the
        // parse.
        CallQueueStatus event = new JsonParser().fromJson("{\"event_type\":\"extension_agent_status\",\"extension\":\"101\",\"unknown\":1,"
                + "\"agent_status\":[{\"queue_number\":\"8001\",\"status\":\"READY\"}]}", CallQueueStatus.class);
        assertEquals("101", event.getExtension());
        assertEquals("8001", event.getAgent_status().get(0).getQueue_number());
        // The raw "READY" text is expected to map to the enum constant through getStatusEnum.
        assertEquals(Agent_status.CallQueueStatus.CALLQUEUE_STATUS_READY, event.getAgent_status().get(0).getStatusEnum());
    }

    @Test
    public void numbersAreReadIntoStringFields() {
        UserPBXConfig config = new JsonParser().fromJson("{\"id\":42,\"extension_number\":\"101\","
                + "\"forward_rules\":{\"available\":{\"busy_fwdto_id\":7,\"no_answer_timeval\":\"30\"}}}", UserPBXConfig.class);
        assertEquals("42", config.getId());
        assertEquals("7", config.getForward_rules().getAvailable().getBusy_fwdto_id());
        // The JSON holds the string "30", yet the getter is expected to return the number 30.
        assertEquals(30, config.getForward_rules().getAvailable().getNo_answer_timeval());
        assertNull(config.getProfile());
    }
}
