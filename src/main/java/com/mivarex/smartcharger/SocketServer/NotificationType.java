/*
 * Lists the notification kinds carried in MyNotification records. Each value is sent as the
 * decimal text of its ordinal, so reordering or inserting constants changes the codes on the wire.
 */
package com.mivarex.smartcharger.SocketServer;

public enum NotificationType
{
    SC_NOTIFY_NONE,
    SC_NOTIFY_CLEAR_MEMORY,   
    SC_NOTIFY_CLEAR_CACHE,    
    SC_NOTIFY_SP_FIRMWARE_UPDATE,  
    SC_NOTIFY_SC_FIRMWARE_UPDATE, 
    SC_NOTIFY_SC_FIRMWARE_COMPLETED, 
    SC_NOTIFY_APPLICATION_CRASHED, 
    SC_NOTIFY_RADIO_DISABLED,   
    SC_NOTIFY_RADIO_WIFI_ENABLED,   
    SC_NOTIFY_REMOVE_APPS_MEM_ISSUE,  
    SC_NOTIFY_ANR_APPS,   
    SC_NOTIFY_MALWARE_APPS,   
    SC_NOTIFY_VIRUS_APPS,  
    SC_NOTIFY_REBOOT_CMD,
    SC_NOTIFY_OTHER_CMD,
    SC_NOTIFY_NEW_SMART_PHONE,
    SC_NOTIFY_MAX
}
