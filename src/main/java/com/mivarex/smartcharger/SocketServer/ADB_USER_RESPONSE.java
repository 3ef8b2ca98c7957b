package com.mivarex.smartcharger.SocketServer;

/*
User's acceptance information
*/
public enum ADB_USER_RESPONSE
{
    ADB_USR_RES_NONE,
    ADB_USR_RES_REJECTED, // not accepted by a user for the following action
    ADB_USR_RES_ACCEPTED, // accepted by a user for the following action
    /**
     * Last constant, so entries added before it change only its own ordinal.
     */
    ADB_USR_RES_MAX
}
