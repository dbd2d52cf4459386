package com.ai.ipu.basic.thread;

/**
 * Stand-in for the com.ai.ipu.basic library's worker thread: runs execute() and hands any
 * exception to error().
 */
public abstract class IpuThread extends Thread {

    public IpuThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            error(e);
        }
    }

    protected abstract void execute() throws Exception;

    protected abstract void error(Exception e);
}
