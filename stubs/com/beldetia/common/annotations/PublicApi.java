package com.beldetia.common.annotations;

import java.lang.annotation.Documented;

/** Stand-in for the outside marker of public API. */
@Documented
public @interface PublicApi {
}
