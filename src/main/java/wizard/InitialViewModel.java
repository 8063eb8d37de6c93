package wizard;

import androidx.lifecycle.ViewModel;

/**
 * The first wizard step's view model; the step keeps no state in it.
 */
public class InitialViewModel extends ViewModel {
}
