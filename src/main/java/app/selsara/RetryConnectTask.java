/*
 * A Runnable that calls the fragment's startConnect; onConnectResult posts it one second after a
 * transfer.
 */
package app.selsara;

public final class RetryConnectTask implements Runnable {
        public final SelsaRaFragment owner;

        public RetryConnectTask(SelsaRaFragment selsaRaFragment) {
            this.owner = selsaRaFragment;
        }

        @Override
        public void run() {

            owner.startConnect();
        }
    }
