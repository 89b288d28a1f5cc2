package com.weltevel.app;

/**
 * من الذي يرنّ الآن — سجل في الذاكرة فقط، لا في التخزين.
 */
final class CallState {
    /**
     * These fields are volatile so writes from one thread are seen by the receivers, the activity
     * and the worker threads.
     */
    static volatile String peer; // معرّف النظير
    static volatile String callId;
    static volatile String name;

    static void set(String peer, String callId, String name) {
        CallState.peer = peer;
        CallState.callId = callId;
        CallState.name = name;
    }

    static void clear() {
        CallState.peer = null;
        CallState.callId = null;
    }

    private CallState() {}
}
