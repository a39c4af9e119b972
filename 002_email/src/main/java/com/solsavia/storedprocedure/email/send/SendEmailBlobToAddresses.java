/*
 * Sends the same email to every address a SQL query returns, as SendEmailStringToAddresses does,
 * but takes the body from a character column of one row. The superclass reads the query at index
 * 6. This class then reads the table, column and key at indices 7 to 9 and queries that row before
 * the message is built.
 */
package com.solsavia.storedprocedure.email.send;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Send an email with a blob body to the addresses collected from the SQL statement.
 */
public class SendEmailBlobToAddresses extends SendEmailStringToAddresses {

    protected String _tableName;
    protected String _columnName;
    protected String _primaryKeyValue;

    public String getProcedureName() {
        return "SendEmailBlobToAddresses";
    }

    public void defineParamDescription() {
        super.defineParamDescription();
        // Removes the superclass's body description so the location parameters start at index 7.
        removeParameterAtIndex(getParamDescriptionList().size() - 1);
        addParamDescription("tableName", "The table's name that contains the email's body as a blob.");
        addParamDescription("columnName", "The column's name that contains the email's body as a blob.");
        addParamDescription("primaryKey", "The primary key value of the row that contains the email's body as a blob.");
    }
    
    protected void getClassParameters(Vector params) throws Exception {
        // The superclass reads index 7 as the body; that table name is replaced once
        // getBlobFromDatabase sets _body.
        super.getClassParameters(params);
        _tableName = (String)params.elementAt(7);
        _columnName = (String)params.elementAt(8);
        _primaryKeyValue = (String)params.elementAt(9);
        
        getBlobFromDatabase();
    }
    
    private void getBlobFromDatabase() throws Exception {
        // Read the Clob column into a String body
        PreparedStatement s = _connection.prepareStatement("SELECT " + quoteIdentifier(_columnName) + " FROM " + quoteIdentifier(_tableName) + " WHERE _rowid = ?");
        try {
            s.setString(1, _primaryKeyValue);
            ResultSet rs = s.executeQuery();
            Clob clob = rs.next() ? rs.getClob(1) : null;
            if (clob != null) {
                long length = clob.length();
                _body = clob.getSubString(1,(int)length);
            }
            else {
                // A missing row or a NULL column gives an empty body rather than an error.
                _body = "";
            }
        }
        finally {
            // Closing the statement also closes its result set.
            s.close();
        }
    }
    
    private String quoteIdentifier(String name) throws SQLException {
        // The quote string comes from the driver, and a double quote is used when the driver
        // reports none or a blank one.
        String quote = _connection.getMetaData().getIdentifierQuoteString();
        if (quote == null || quote.trim().length() == 0) {
            quote = "\"";
        }
        return quote + name.replace(quote, quote + quote) + quote;
    }
}
