package com.vmware.bfg;

import java.util.concurrent.Semaphore;

class Counter extends Semaphore {

    private static final long serialVersionUID = -4359337351964425203L;

    // Starts with a negative permit count, so two releases are needed before an acquire succeeds
    Counter() {
        super(-1, true);
    }

    @Override
    protected void reducePermits(int reduction) {
        super.reducePermits(reduction);
    }

    @Override
    public synchronized boolean tryAcquire() {
        if (availablePermits() > 0) {
            acquireUninterruptibly();
            return true;
        }
        return false;
    }
}
