// Stand-in for com.google.android.gms.common.api.Result (Google Play services client): a result
// that carries the status of the call that produced it.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
