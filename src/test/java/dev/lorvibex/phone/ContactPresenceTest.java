/*
 * Filters every ContactPresence value through each predicate: only AVAILABLE and UNLOADED can
 * connect, and only DEAD and MISSING lack products.
 */
package dev.lorvibex.phone;

import static dev.lorvibex.phone.ContactPresence.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.EnumSet;
import org.junit.jupiter.api.Test;

class ContactPresenceTest {
    @Test
    void onlyAvailableAndUnloadedConnectAndOnlyDeadAndMissingLackProducts() {
        assertEquals(EnumSet.of(AVAILABLE, UNLOADED), EnumSet.copyOf(Arrays.stream(values()).filter(ContactPresence::canConnect).toList()));
        assertEquals(EnumSet.of(DEAD, MISSING), EnumSet.copyOf(Arrays.stream(values()).filter(p -> !p.hasProducts()).toList()));
    }
}
