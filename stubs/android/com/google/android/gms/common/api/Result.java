// Stand-in for the Google Play services API (com.google.android.gms.common.api), which no registry serves: a result that carries a status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
