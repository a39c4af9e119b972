package com.solsavia.storedprocedure.email.fetch;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Vector;

/**
* Fetches emails from a POP Server like FetchEmail, but limits the
* number of emails fetched per call. The limit is read from the
* fetchLimit parameter, and the number of emails still left in the
* POP is returned as an additional OUT value.
*
* @see com.solsavia.storedprocedure.email.fetch.FetchEmail
*/
public class FetchEmailWithLimit extends FetchEmail
{
    /**
    * maximum number of email to fetch.
    */
    protected int			_maxNumberOfEmails;
    /**
    * total number of email in the pop.
    */
    protected int			_numberOfEmailsInPOP;

    /**
    *
    *
    * @return the procedure name
    */
    public String getProcedureName()
    {
        return "FetchEmailWithLimit";
    }

    public void defineParamDescription()
    {
        super.defineParamDescription();
        addParamDescription("fetchLimit", "Deprecated.");
        addParamDescription("remainingNumberOfEmails", "Deprecated.",DatabaseMetaData.procedureColumnResult,"int");
    }

    /**
    * reads the fetch limit, fetches the emails and appends the
    * number of emails remaining in the POP to the result.
    */
    public Vector executeProcedureWithParameters(Vector proc_parms, Connection con) throws Exception
    {
        Vector			resultArray;

        // Position 14 is read as the limit before delegating, so it is in place for the whole
        // inherited run.
        _maxNumberOfEmails = Integer.parseInt((String)proc_parms.elementAt(14));
        resultArray = super.executeProcedureWithParameters(proc_parms,con);
        // The remaining count relies on _numberOfEmailsInPOP, which is recorded as a side effect
        // of getNumberOfEmails.
        resultArray.addElement(new Integer(_numberOfEmailsInPOP-_numberOfReceivedEmails));
        return resultArray;
    }

    /**
     * returns the number of email to fetch. We compare the total number of
     * email available from the POP server vs. the maximum number of email
     * to fetch. If the current number of email is not greater than the
     * maximum number of emails to fetch then return the number of email
     * available in the POP. Otherwise return the maximum number of email
     * to fetch.
     *
     * @return int
     */
    protected int getNumberOfEmails()
    {
        int			result;

        // The total is recorded here so the remaining count can be computed after the run.
        _numberOfEmailsInPOP = super.getNumberOfEmails();
        result = _numberOfEmailsInPOP;
        // A limit of 0 is not treated as unlimited here: 5 in the POP with a limit of 0 gives 0.
        if (_numberOfEmailsInPOP > _maxNumberOfEmails)
        {
            result = _maxNumberOfEmails;
        }
        return result;
    }
}
