/*
 * An empty ViewModel with no fields or methods of its own.
 */
package com.cylaro.lottopro.ui.home;

import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {
}
