package com.solsavia.storedprocedure.transaction.paymentech;

import com.solsavia.pref.OB_PreferenceManager;
import com.solsavia.storedprocedure.StoredProcedure;
import com.paymentech.eis.tools.Debug;
import com.paymentech.eis.tools.resource.ResourceNotAvailable;
import com.paymentech.gw.sdk.request.BIN;
import com.paymentech.gw.sdk.request.Merchant;
import com.paymentech.gw.sdk.request.Order;
import com.paymentech.gw.sdk.request.PaymentInfo;
import com.paymentech.gw.sdk.request.Request;
import com.paymentech.gw.sdk.request.Terminal;
import com.paymentech.gw.sdk.response.PaymentechResponseTransaction;
import com.paymentech.gw.sdk.response.Response;
import com.paymentech.gw.sdk.response.ResponseTransaction;
import com.paymentech.gw.sdk.response.ResponseTranslator;
import com.paymentech.gw.tp.ITransactionProcessor;
import com.paymentech.gw.tp.ITransactionProcessorPool;
import com.paymentech.gw.tp.TransactionProcessorPoolSingleton;
import com.paymentech.gw.tp.lh.TransactionTimedOut;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Vector;

/**
 * PaymentechTransaction a abstract class that is the base to all classes
 * that handles credit card transaction request.
 */
public abstract class PaymentechTransaction extends StoredProcedure
{
    protected String _merchantNumber;
    /**
     * The terminal ID keeps this default; no parameter or preference sets it.
     */
    protected String _terminalID = "001";
    /**
     * This default is replaced by the "bin" preference each time getPreferencesFromFile runs, even
     * when that preference is missing.
     */
    protected String _bankIN = "000002";
    protected String _accountNumber;
    protected String _expirationDate;
    protected String _amount;
    protected String _orderNumber;

    /**
     * Free any resources used by this stored procedure.
     *
     * @throws SQLException
     *             if a database error occurs
     */
    public void freeMemory() throws SQLException
    {
    }

    /**
     * Returns the type of this stored procedure.
     *
     * @return one of the following types "executesQuery", "executesUpdate",
     *         "returnsValue" or "returnsResult"
     */
    public String getProcedureType()
    {
        return "returnsResult";
    }

    /**
     * Defines the parameters that must be passed to and created by this stored
     * procedure.
     */
    public void defineParamDescription()
    {
        addParamDescription("creditCardNumber", "The credit card's number.");
        addParamDescription("expDate", "The card holder's 'expDate' should be like '0203' for Feb 2003.");
        addParamDescription("amount", "The order's amount (like 12.35).");
        addParamDescription("orderNumber", "A 16 character unique order number for this transaction.");
        addParamDescription("pathToPreferenceFile", "The absolute path to the preferences file containing the Paymentech account info.");
        // The outcome and the five values after it are filled in this order by displayResult, so
        // the two lists must stay aligned.
        addParamDescription("outcome", "Returns the outcome status of this stored procedure.", DatabaseMetaData.procedureColumnResult);
        addParamDescription("code", "Returns a 6 digit transaction code (AUTH_CODE, DECLINE_CODE or ERROR_CODE). May be null or empty", DatabaseMetaData.procedureColumnResult);
        addParamDescription("message", "Returns the transaction message (MISC_MESSAGE, DECLINE_TEXT or ERROR_TEXT).", DatabaseMetaData.procedureColumnResult);
        addParamDescription("avs", "Returns the AVS code if the transaction is approved. Null or empty if transaction is not approved.", DatabaseMetaData.procedureColumnResult);
        addParamDescription("cvv", "Not currently used. Null or empty.", DatabaseMetaData.procedureColumnResult);
        addParamDescription("refCode", "Returns the reference code. Null or empty if transaction is not approved", DatabaseMetaData.procedureColumnResult);
    }

    /**
     * Defines if this stored procedure needs a database connection to perform
     * its task. If return false a valid connection wont be passed to the
     * method executeProcedureWithParameters
     *
     * @return true if this stored procedure needs a database connection
     */
    public boolean requiresDatabaseConnection()
    {
        return false;
    }

    /**
     * Executes a sequence of database actions by using the provided database
     * connection and parameters.
     *
     * @param params
     *            a valid Vector with values to substitute in the a query
     *            statement
     * @param c
     *            a valid database connection
     * @return a Vector with the parameters and returned values from the stored
     *         procedure execution
     * @throws Exception
     */
    public Vector executeProcedureWithParameters(Vector params, Connection c) throws Exception
    {
        Vector result = new Vector();
        try
        {
            // Parameters are read first because every request object below is built from the
            // fields it sets.
            getParameters(params);

            // ---------------------- Prepare for sending transaction
            // ---------------------------
            // Create an instance of a Merchant
            Merchant aMerchant = Merchant.getInstance(_merchantNumber);

            // Create an instance of a Terminal.
            Terminal aTerminal = Terminal.getInstance("Terminal", _terminalID);

            // Create an instance of a BIN.
            BIN bin = BIN.getInstance(_bankIN);

            // add all of the billing information to this order,
            Order order = Order.getInstance(_orderNumber, _amount);

            // create the payment info for this order,
            PaymentInfo payinfo = PaymentInfo.getInstance(_accountNumber,_expirationDate);

            // ---------------------- Send the transaction
            // ---------------------------
            Request request = createRequest(aMerchant, aTerminal, bin, order,payinfo);
            ResponseTransaction transData = sendRequest(request);

            // ---------------------- Display the result
            // ---------------------------------
            // Process the response
            displayResult(transData, result);
        }
        catch (Exception e)
        {
            if (_logger.isErrorEnabled())
            {
                _logger.error(e);
            }
            throw e;
        }
        return result;
    }

    /**
     * Subclasses of PaymentechTransaction should define how the request will be
     * created
     */
    protected abstract Request createRequest(Merchant p_merchant,
                                             Terminal p_terminal,
                                             BIN p_bin,
                                             Order p_order,
                                             PaymentInfo p_paymentInfo);

    /**
     * Get the first 5 elements of the parameter vector, format the amount and
     * order number and load the account info from the preferences file.
     *
     * @param params
     *            a valid Vector with the stored procedure parameters.
     */
    protected void getParameters(Vector params) throws Exception
    {
        _accountNumber = (String) params.elementAt(0);
        _expirationDate = (String) params.elementAt(1);
        // The amount is sent in cents, so "12.35" becomes "1235".
        _amount = getFormattedAmount((String) params.elementAt(2));
        _orderNumber = getFormattedOrderNumber((String) params.elementAt(3));
        String preferencesFile = (String) params.elementAt(4);
        getPreferencesFromFile(preferencesFile);
    }

    protected void getPreferencesFromFile(String fileName) throws Exception
    {
        OB_PreferenceManager preferences = null;
        try
        {
            preferences = new OB_PreferenceManager(fileName);
        }
        catch (Exception e)
        {
            // The cause is dropped; only the file name is reported.
            throw new Exception("Can not open preference file '" + fileName + "'");
        }
        // Both account values come from the preference file on every call, so this shared state is
        // replaced each time.
        _merchantNumber = (String) preferences.get("merchant");
        _bankIN = (String) preferences.get("bin");
    }

    /**
     * Keeps only digits, spaces, '.', ',' and '-' and returns the amount in cents
     */
    protected String getFormattedAmount(String amount)
    {
        // A null amount throws here; an amount with no usable characters throws when the Double is
        // parsed.
        int length = amount.length();
        StringBuffer buffer = new StringBuffer(length);
        for (int i = 0; i < length; i++)
        {
            char c = amount.charAt(i);
            // Spaces, commas and '-' are kept too, so a value such as "1,234.50" reaches the Double
            // parser with its comma and fails there.
            if ((c == ' ') || (c == '.') || (c == ',') || (c == '-')
                    || (Character.isDigit(c)) )
            {
                buffer.append(c);
            }
        }
        // A double keeps the cents of large amounts, which a float loses.
        Double amountDouble = new Double(buffer.toString());
        // Rounding to the nearest cent absorbs floating point error, e.g. 1.15 * 100 gives
        // 114.99999999999999, which rounds to 115.
        int amountInt = (int) Math.round(amountDouble * 100);
        return Integer.toString(amountInt);
    }

    /**
     * Format for an orderNumber as defined by Paymentech:
     * zero-padded in front and at the end
     */
    protected String getFormattedOrderNumber(String orderNumber)
    {
        StringBuffer buffer  = new StringBuffer(16);
        int          length = orderNumber.length();

        // Zeros are added in front until the number is at least 8 characters long.
        while (length++ < 8)
        {
            buffer.append("0");
        }
        // An input longer than 16 characters is kept whole and never cut.
        buffer.append(orderNumber);
        length = buffer.length();

        // Zeros are then added after the number up to 16 characters, e.g. "123" becomes "00000123"
        // followed by "00000000".
        while (length++ < 16)
        {
            buffer.append("0");
        }
        return buffer.toString();
    }

    /**
      * Send transaction request to Paymentech
      */
    protected ResponseTransaction sendRequest(Request req) throws Exception
    {
        ResponseTransaction transData = null;
        Response gatewayResponse = null;

        ITransactionProcessorPool newTranProcessorPool = null;

        try
        {
            newTranProcessorPool = TransactionProcessorPoolSingleton.getInstance();
            ITransactionProcessor processor = newTranProcessorPool.acquire();
            Debug.ASSERT("processor != null", processor != null);
            gatewayResponse = (Response) processor.process(req);
            // The processor reference is cleared only after a successful call; the pool is
            // released in the finally block either way.
            processor = null;
        }
        catch (ResourceNotAvailable rna)
        {
            Debug.trace_error("sendReq::getOrderResponse", "Transaction processor not available: " + rna.getMessage());
            throw new Exception("Transaction processor not available: " + rna.getMessage());
        }
        catch (TransactionTimedOut tto)
        {
            Debug.trace_error("sendReq::getOrderResponse", "Transaction timed out: " + tto.getMessage());
            throw new Exception("Transaction timed out: " + tto.getMessage());
        }
        catch (IOException ioe)
        {
            Debug.trace_error("sendReq::getOrderResponse", "IO Exception: " + ioe.getMessage());
            throw new Exception("IO Exception: " + ioe.getMessage());
        }
        finally
        {
            // If getInstance itself throws, there is no pool to release.
            if (newTranProcessorPool != null)
            {
                newTranProcessorPool.release();
            }
        }

        // Create the response from the DataObjects
        if (gatewayResponse == null)
        {
            throw new Exception("No response from the gateway");
        }
        else
        {
            try
            {
                // The gateway response is translated into a flat object so that values can be read
                // by keys such as "auth.outcome".
                transData = new PaymentechResponseTransaction();
                ResponseTranslator translator = new ResponseTranslator(gatewayResponse);
                translator.populateResponseTransaction(transData);
            }
            catch (Exception e)
            {
                Debug.trace_error("PaymentechGateway::Sendreq", e.toString());
                Thread.dumpStack();
                // Only the message is passed on, so the original exception type and stack are lost
                // to the caller.
                throw new Exception(e.getMessage());
            }
        }
        // And finally, we return
        return transData;
    }

    /**
     * Display the response results
     */
    protected void displayResult(ResponseTransaction transData, Vector result)
    {
        // Any of the responses will have a outcome
        String outcome = transData.getValue("auth.outcome");
        String code = null;
        String text = null;
        // These stay empty unless the transaction is approved, while code and text stay null for
        // any outcome other than the three checked below.
        String avs = "";
        String cvv = "";
        String refCode = "";

        if (_logger.isInfoEnabled())
        {
            _logger.info("******* Result *******");
            _logger.info("\tOUTCOME: " + outcome);
        }
        // Check if we have results for an approved transaction
        if ("APPROVED".equals(outcome))
        {
            code = transData.getValue("auth.authcode");
            text = transData.getValue("auth.misc");
            avs = transData.getValue("auth.avs");
            cvv = transData.getValue("auth.cvvcode");
            refCode = transData.getValue("auth.refcode");

            if (_logger.isInfoEnabled())
            {
                // Following are standard ways to get the payment data
                _logger.info("\tAUTH_CODE: " + code);
                _logger.info("\tMISC_MESSAGE: " + text);
                _logger.info("\tAVS_CODE: " + avs);
                _logger.info("\tCVV_CODE: " + cvv);
                _logger.info("\tREF_CODE: " + refCode);
            }
        }
        else if ("DECLINED".equals(outcome))
        {
            code = transData.getValue("auth.decline.code");
            text = transData.getValue("auth.decline.text");
            if (_logger.isInfoEnabled())
            {
                _logger.info("\tDECLINE_CODE: " + code);
                _logger.info("\tDECLINE_TEXT: " + text);
            }
        }
        else if ("ERROR".equals(outcome))
        {
            code = transData.getValue("auth.errorcode");
            text = transData.getValue("auth.errortext");
            if (_logger.isInfoEnabled())
            {
                _logger.info("\tERROR_CODE: " + code);
                _logger.info("\tERROR_TEXT: " + text);
            }
        }
        // Six values are always added in this fixed order, matching the output parameters declared
        // in defineParamDescription.
        result.addElement(outcome);
        result.addElement(code);
        result.addElement(text);
        result.addElement(avs);
        result.addElement(cvv);
        result.addElement(refCode);
    }
}
