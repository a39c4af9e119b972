/*
 * Runs the Verisign procedures and checks their three OUT values: result message, authorization
 * code (null on a decline) and the raw reply string. The expected replies reflect the parameters
 * sent, so each test can see how the amount was formatted and which of street, zip and CSC went
 * out. Arguments are card number, expiry, amount, street, zip and preferences file, plus the CSC
 * as a seventh value where given.
 */
package com.solsavia.storedprocedure.transaction.verisign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.Verisign.payment.PFProAPI;
import com.solsavia.storedprocedure.ProcedureRunner;

import java.beans.XMLEncoder;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class VerisignTest
{
    private static final String PREFERENCES = "verisign-preferences.xml";

    @Test
    public void processCreditCardPaymentFormatsTheAmount() throws Exception
    {
        // $1,234.565 loses the dollar sign and comma and is rounded to two decimals, 1234.57;
        // street and zip are both given, so both AVS fields appear.
        assertEquals(Arrays.asList("Declined", null, "RESULT=12&PNREF=VS1234.57&RESPMSG=Declined&AVSADDR=Y&AVSZIP=Y"),
            ProcedureRunner.run(new ProcessCreditCardPayment(), new String[] {"4111111111111111", "1228", "$1,234.565", "1 Main St", "12345", PREFERENCES}));
    }

    @Test
    public void processCreditCardPaymentSendsAPasswordHoldingAnAmpersand(@TempDir Path p_folder) throws Exception
    {
        // Writes a preferences map with XMLEncoder, the format OB_PreferenceManager reads back
        // with XMLDecoder, holding vendor, user and a password that contains an ampersand.
        Map<String, Object> l_preferences = new HashMap<String, Object>();
        l_preferences.put("vendor", "shop");
        l_preferences.put("user", "shop");
        l_preferences.put("password", "se&cret");
        String l_file = p_folder.resolve("preferences.xml").toString();
        try (XMLEncoder l_encoder = new XMLEncoder(new FileOutputStream(l_file)))
        {
            l_encoder.writeObject(l_preferences);
        }

        // The reply is still an ordinary decline, so the ampersand in the password did not break
        // the request; with street and zip empty, no AVS field appears.
        assertEquals(Arrays.asList("Declined", null, "RESULT=12&PNREF=VS20.00&RESPMSG=Declined"),
            ProcedureRunner.run(new ProcessCreditCardPayment(), new String[] {"4111111111111111", "1228", "20", "", "", l_file}));
    }

    @Test
    public void authCaptureLeavesOutAnEmptyStreetAndZip() throws Exception
    {
        // 15.3 is padded to 15.30, and the empty street and zip are left out of the request.
        assertEquals(Arrays.asList("Declined", null, "RESULT=12&PNREF=VS15.30&RESPMSG=Declined"),
            ProcedureRunner.run(new VerisignAuthCapture(), new String[] {"4111111111111111", "1228", "15.3", "", "", PREFERENCES}));
    }

    @Test
    public void refundSendsNoCsc() throws Exception
    {
        // The plain refund ignores the seventh value, so no CVV2MATCH appears, and only the given
        // zip yields AVSZIP.
        assertEquals(Arrays.asList("Declined", null, "RESULT=12&PNREF=VC9.99&RESPMSG=Declined&AVSZIP=Y"),
            ProcedureRunner.run(new VerisignRefund(), new String[] {"5500000000000004", "0130", "9.99", "", "12345", PREFERENCES, "123"}));
    }

    @Test
    public void authCaptureCscSendsTheCscAfterAStreetHoldingAnAmpersand() throws Exception
    {
        // The ampersand in the street does not cut off the later fields: the CSC still shows up as
        // CVV2MATCH.
        assertEquals(Arrays.asList("Declined", null, "RESULT=12&PNREF=VS20.00&RESPMSG=Declined&AVSADDR=Y&AVSZIP=Y&CVV2MATCH=Y"),
            ProcedureRunner.run(new VerisignAuthCaptureCSC(), new String[] {"4111111111111111", "1228", "20", "Main & 1st", "12345", PREFERENCES, "123"}));
    }

    @Test
    public void refundCscSendsTheCsc() throws Exception
    {
        assertEquals(Arrays.asList("Declined", null, "RESULT=12&PNREF=VC0.50&RESPMSG=Declined&CVV2MATCH=Y"),
            ProcedureRunner.run(new VerisignRefundCSC(), new String[] {"5500000000000004", "0130", "0.5", "", "", PREFERENCES, "4321"}));
    }

    @Test
    public void approvedReplyGivesTheAuthorization() throws Exception
    {
        // The approving switch is static, so finally resets it and later tests see declines again.
        PFProAPI.setApproving(true);
        try
        {
            assertEquals(Arrays.asList("Approved", "11111228", "RESULT=0&PNREF=VS15.30&RESPMSG=Approved&AUTHCODE=11111228"),
                ProcedureRunner.run(new VerisignAuthCapture(), new String[] {"4111111111111111", "1228", "15.3", "", "", PREFERENCES}));
        }
        finally
        {
            PFProAPI.setApproving(false);
        }
    }

    @Test
    public void unreadablePreferencesGiveTheError() throws Exception
    {
        // An unreadable preferences file comes back as an error row carrying the message in the
        // second value, not as an exception.
        assertEquals(Arrays.asList("Error: see logs for more info", "Can not open preference file 'missing.xml'", ""),
            ProcedureRunner.run(new VerisignRefund(), new String[] {"4111111111111111", "1228", "15.3", "", "", "missing.xml"}));
        assertEquals(Arrays.asList("Error: see logs for more info", "Can not open preference file 'missing.xml'", ""),
            ProcedureRunner.run(new ProcessCreditCardPayment(), new String[] {"4111111111111111", "1228", "15.3", "", "", "missing.xml"}));
    }
}
