package valledor.framework.ipc;

import android.content.Context;

public class ContextHelper {
	private Context context;

	public ContextHelper(Context context) {
		this.context = context;
	}
}
