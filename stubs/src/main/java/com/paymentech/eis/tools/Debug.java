/*
 * Stand-in for the Paymentech gateway SDK, which no registry serves: it holds only the members
 * that 003_paymentech calls, connects nowhere and declines every payment (see README).
 */
package com.paymentech.eis.tools;

public class Debug
{
    public static void ASSERT(String p_expression, boolean p_condition)
    {
        if (!p_condition)
        {
            throw new IllegalStateException("Assertion failed: " + p_expression);
        }
    }

    public static void trace_error(String p_where, String p_message)
    {
        System.err.println(p_where + ": " + p_message);
    }
}
