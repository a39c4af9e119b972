package com.solsavia.storedprocedure;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Vector;

/**
 * Does the host database's part for one call of a stored procedure:
 * ProcedureRunner &lt;procedure class&gt; [IN values...]. A database connection
 * is opened from the db.url system property when the procedure requires one.
 */
public class ProcedureRunner
{
    public static void main(String[] p_args) throws Exception
    {
        if (p_args.length == 0)
        {
            System.err.println("usage: ProcedureRunner <procedure class> [IN values...]");
            System.exit(1);
        }
        // p_args[0] must name a StoredProcedure class with a no-argument constructor, and the rest
        // are its IN values.
        StoredProcedure l_procedure = (StoredProcedure) Class.forName(p_args[0]).getDeclaredConstructor().newInstance();
        Vector l_result = run(l_procedure, Arrays.copyOfRange(p_args, 1, p_args.length));

        Vector l_outNames = new Vector();
        // Only the result-type descriptions are OUT names, paired with the result values by
        // position.
        for (Object l_description : l_procedure.getParamDescriptionList())
        {
            if (((StoredProcedure.ParamDescription) l_description).getType() == DatabaseMetaData.procedureColumnResult)
            {
                l_outNames.addElement(((StoredProcedure.ParamDescription) l_description).getName());
            }
        }
        for (int i = 0; i < l_result.size(); i++)
        {
            // The result must not have more values than there are OUT names, or elementAt throws.
            System.out.println(l_outNames.elementAt(i) + " = " + l_result.elementAt(i));
        }
    }

    /**
     * Defines the procedure's parameters, executes it with the IN values
     * in the order given, then frees it and closes the connection.
     *
     * @return the OUT values
     */
    public static Vector run(StoredProcedure p_procedure, String[] p_inValues) throws Exception
    {
        // Parameters must be defined before the procedure is executed.
        p_procedure.defineParamDescription();
        Connection l_connection = null;
        // db.url is needed only when the procedure asks for a connection. Otherwise null is
        // passed.
        if (p_procedure.requiresDatabaseConnection())
        {
            l_connection = DriverManager.getConnection(System.getProperty("db.url"));
        }
        try
        {
            return p_procedure.executeProcedureWithParameters(new Vector(Arrays.asList(p_inValues)), l_connection);
        }
        finally
        {
            // Runs even when execution throws, so memory is freed and the connection closed on
            // every path out of the try.
            p_procedure.freeMemory();
            if (l_connection != null)
            {
                l_connection.close();
            }
        }
    }
}
