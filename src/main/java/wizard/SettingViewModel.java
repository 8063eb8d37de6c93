package wizard;

import androidx.lifecycle.ViewModel;

/**
 * The wizard's device step's view model; the step keeps no state in it.
 */
public class SettingViewModel extends ViewModel {
}
