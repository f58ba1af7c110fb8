package com.privalia.outputdesklib.common;

/**
 * Stored as the ordinal in the Ticket table, so the order must not change. None marks the tickets
 * of the queues; the others are separate rows of a list of their own.
 */
public enum TicketLocalCategory {
    None,
    Search_Result,
    Mention,
    Recent
}
