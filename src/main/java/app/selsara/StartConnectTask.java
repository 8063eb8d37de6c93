/*
 * A Runnable that calls the fragment's startConnect; onConnectFailed posts it after one second.
 */
package app.selsara;

public final class StartConnectTask implements Runnable {
    public final SelsaRaFragment owner;

    public StartConnectTask(SelsaRaFragment selsaRaFragment) {
        this.owner = selsaRaFragment;
    }

    @Override
    public void run() {

        owner.startConnect();
    }
}
