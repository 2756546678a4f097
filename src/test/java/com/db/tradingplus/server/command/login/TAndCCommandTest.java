/*
 * Checks that TAndCCommand's toString shows its tc value. A command serialised by
 * Utils.toByteArray and read back by Utils.fromByteArray must keep the same tc and the same string
 * form.
 */
package com.db.tradingplus.server.command.login;

import static org.junit.Assert.assertEquals;

import com.db.tradingplus.common.comms.callwrapper.Utils;

import org.junit.Test;

public class TAndCCommandTest {
    @Test
    public void showsItsArgumentsAndSurvivesTheTripToTheServer() throws Exception {
        TAndCCommand command = new TAndCCommand("accepted v2");
        assertEquals("TAndCCommand(tc: accepted v2)", command.toString());

        TAndCCommand received = (TAndCCommand) Utils.fromByteArray(Utils.toByteArray(command));
        assertEquals("accepted v2", received.getTc());
        assertEquals(command.toString(), received.toString());
    }
}
