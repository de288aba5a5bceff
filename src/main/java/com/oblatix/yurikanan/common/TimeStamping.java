package com.oblatix.yurikanan.common;

import com.oblatix.yurikanan.dao.Config;

/**
 * The entries of the timestamp combo: no timestamp, or an RFC 3161 timestamp authority.
 */
public enum TimeStamping {
    Ninguno,
    Camerfirma;

    /**
     * The authority's RFC 3161 address, kept in the settings; null for Ninguno.
     */
    public String getUrl() {
        // Read at each call, so a changed Config.urlCamerfirma applies without a restart.
        return this == Camerfirma ? Config.urlCamerfirma : null;
    }
}
