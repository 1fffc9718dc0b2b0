/*
 * ViewModel exposing one LiveData stream of Command results, which outlives configuration changes
 * together with the ViewModel.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.jetbrains.annotations.NotNull;

import app.script.Command;

public final class PaymentViewModel extends ViewModel {

  @NotNull
  public final MutableLiveData<Command> results = new MutableLiveData();
}
