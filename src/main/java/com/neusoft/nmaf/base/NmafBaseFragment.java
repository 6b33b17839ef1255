/*
 * Base fragment that shows and hides a loading dialog and, when its class declares UI event
 * handlers, stays registered with UIEventManager from onCreate to onDestroy. A NetworkStatusView
 * with id network_status_view in the fragment layout is shown while offline and hidden while
 * online. Its state is set once in onActivityCreated and again on each NetworkStatusChanged event.
 */
package com.neusoft.nmaf.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.neusoft.libuicustom.SnapLoadingDialog;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventDispatcher;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.views.NetworkStatusView;

public class NmafBaseFragment extends Fragment {
	protected UIEventDispatcher uiEventDispatcher = null;
	protected SnapLoadingDialog dlgLoading = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			dlgLoading = new SnapLoadingDialog(getActivity());

		// Registers only classes that UIEventManager reports as able to handle events; onDestroy
		// unregisters this same dispatcher.
		if (UIEventManager.getInstance().canHandleUIEvent(getClass())) {
			uiEventDispatcher = new UIEventDispatcher(this);
			UIEventManager.getInstance().register(
					uiEventDispatcher.getEventTypes(), uiEventDispatcher);
		}
	}

	public void showLoading() {
		 if (dlgLoading != null) {
		     dlgLoading.show();
		 }
	}

	public void hideLoading() {
		 if (dlgLoading != null) {
		     dlgLoading.dismiss();
		 }
	}
	@Override
	public void onDestroy() {
				// Nulling the dialog makes later showLoading and hideLoading calls do nothing.
				if (dlgLoading != null) {
					dlgLoading.dismiss();
					dlgLoading = null;
				}
				if (uiEventDispatcher != null) {
					UIEventManager.getInstance().unregister(uiEventDispatcher);
					uiEventDispatcher = null;
				}
		super.onDestroy();
	}

	@UIEventHandler(UIEventType.NetworkStatusChanged)
	public void eventOnNetworkStatusChanged(UIEvent uiEvent) {
		boolean connected = uiEvent.getBoolean("connected");


		// Layouts without the status view leave this field null, and the event is then ignored.
		if (networkStatusView != null) {
			updateNetWorkStatusView(connected);
		}
	}
	NetworkStatusView networkStatusView = null;

	private void updateNetWorkStatusView(boolean connected) {
		if (!connected) {
			networkStatusView.setVisibility(View.VISIBLE);
		} else {

			networkStatusView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView() is the view returned by onCreateView, so the layout must already exist at this
		// point.
		networkStatusView = (NetworkStatusView) getView().findViewById(
				R.id.network_status_view);

		if (networkStatusView != null) {
			updateNetWorkStatusView(CheckNetUtil.isNetworkAvailable());
		}


	}
}
