/*
 * Runs each Paymentech procedure with a preferences file and checks its six OUT values. The
 * expected response texts show the amount sent in cents and the order number widened to sixteen
 * digits. The transactions here come back DECLINED unless a test switches
 * TransactionProcessorPoolSingleton to approving.
 */
package com.solsavia.storedprocedure.transaction.paymentech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.paymentech.gw.tp.TransactionProcessorPoolSingleton;
import com.solsavia.storedprocedure.ProcedureRunner;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class PaymentechTest
{
    private static final String PREFERENCES = "paymentech-preferences.xml";

    @Test
    public void authorizeSendsCentsAndThePaddedOrderNumber() throws Exception
    {
        // Amount 12.35 is sent as 1235 cents, and order 123 is padded to ten digits and followed
        // by six zeros, giving 0000012300000000.
        assertEquals(Arrays.asList("DECLINED", "000005", "Authorize of order 0000012300000000 for 1235 declined", "", "", ""),
            ProcedureRunner.run(new PaymentechAuthorize(), new String[] {"4111111111111111", "1228", "12.35", "123", PREFERENCES, "1 Main St", "12345"}));
    }

    @Test
    public void authCaptureIsDeclined() throws Exception
    {
        assertEquals(Arrays.asList("DECLINED", "000005", "AuthCapture of order 0000004500000000 for 999 declined", "", "", ""),
            ProcedureRunner.run(new PaymentechAuthCapture(), new String[] {"5500000000000004", "0130", "9.99", "45", PREFERENCES, "", ""}));
    }

    @Test
    public void captureIsDeclined() throws Exception
    {
        // Capture takes a sixth value where the other calls take street and zip. An order number
        // that already has ten digits gets only the six trailing zeros, and 20 becomes 2000 cents.
        assertEquals(Arrays.asList("DECLINED", "000005", "Capture of order 1234567890000000 for 2000 declined", "", "", ""),
            ProcedureRunner.run(new PaymentechCapture(), new String[] {"4111111111111111", "1228", "20", "1234567890", PREFERENCES, "R77"}));
    }

    @Test
    public void refundIsDeclined() throws Exception
    {
        assertEquals(Arrays.asList("DECLINED", "000005", "Refund of order 0000000700000000 for 50 declined", "", "", ""),
            ProcedureRunner.run(new PaymentechRefund(), new String[] {"4111111111111111", "1228", "0.50", "7", PREFERENCES}));
    }

    @Test
    public void emptyAccountNumberGivesTheError() throws Exception
    {
        // An empty account number returns an ERROR row instead of throwing.
        assertEquals(Arrays.asList("ERROR", "000881", "Invalid account number", "", "", ""),
            ProcedureRunner.run(new PaymentechRefund(), new String[] {"", "1228", "0.50", "7", PREFERENCES}));
    }

    @Test
    public void approvedTransactionGivesTheApprovalValues() throws Exception
    {
        // The approving switch is static, so finally turns it off even when the assertion fails,
        // keeping later tests on declines.
        TransactionProcessorPoolSingleton.setApproving(true);
        try
        {
            assertEquals(Arrays.asList("APPROVED", "11111235", "Authorize approved", "Z", "", "R0000012300000000"),
                ProcedureRunner.run(new PaymentechAuthorize(), new String[] {"4111111111111111", "1228", "12.35", "123", PREFERENCES, "1 Main St", "12345"}));
        }
        finally
        {
            TransactionProcessorPoolSingleton.setApproving(false);
        }
    }

    @Test
    public void unreadablePreferencesThrow() throws Exception
    {
        // Unlike a declined card, an unreadable preferences file surfaces as a thrown exception
        // with the file name in its message.
        Exception l_error = assertThrows(Exception.class, () ->
            ProcedureRunner.run(new PaymentechRefund(), new String[] {"4111111111111111", "1228", "0.50", "7", "missing.xml"}));
        assertEquals("Can not open preference file 'missing.xml'", l_error.getMessage());
    }
}
