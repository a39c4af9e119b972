package com.solsavia.storedprocedure;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class of every stored procedure. The host creates the procedure, calls
 * defineParamDescription() to learn its IN and OUT parameters, then
 * executeProcedureWithParameters() with the IN values; the returned Vector
 * holds the OUT values in the order of their descriptions.
 */
public abstract class StoredProcedure
{
    protected Log _logger = LogFactory.getLog(getClass());

    private Vector _paramDescriptionList = new Vector();

    public abstract void freeMemory() throws Exception;

    public abstract String getProcedureType();

    public abstract String getProcedureName();

    public abstract void defineParamDescription();

    public abstract boolean requiresDatabaseConnection();

    public abstract Vector executeProcedureWithParameters(Vector p_params, Connection p_connection) throws Exception;

    public Log getLogger()
    {
        return _logger;
    }

    /**
     * Adds an IN parameter of data type "String".
     */
    public void addParamDescription(String p_name, String p_description)
    {
        addParamDescription(p_name, p_description, DatabaseMetaData.procedureColumnIn);
    }

    /**
     * Adds a parameter of data type "String"; p_type is one of the
     * DatabaseMetaData.procedureColumn values (procedureColumnResult for an OUT value).
     */
    public void addParamDescription(String p_name, String p_description, int p_type)
    {
        addParamDescription(p_name, p_description, p_type, "String");
    }

    public void addParamDescription(String p_name, String p_description, int p_type, String p_dataType)
    {
        _paramDescriptionList.addElement(new ParamDescription(p_name, p_description, p_type, p_dataType));
    }

    public Vector getParamDescriptionList()
    {
        return _paramDescriptionList;
    }

    public void removeParameterAtIndex(int p_index)
    {
        _paramDescriptionList.removeElementAt(p_index);
    }

    /**
     * The description of one IN or OUT parameter.
     */
    public static class ParamDescription
    {
        private String _name;
        private String _description;
        private int _type;
        private String _dataType;

        public ParamDescription(String p_name, String p_description, int p_type, String p_dataType)
        {
            _name = p_name;
            _description = p_description;
            _type = p_type;
            _dataType = p_dataType;
        }

        public String getName()
        {
            return _name;
        }

        public int getType()
        {
            return _type;
        }
    }
}
