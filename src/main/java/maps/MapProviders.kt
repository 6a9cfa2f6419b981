package maps

import android.content.Context

/** The map providers the app offers, each giving a MapHost on its SDK's map view. */
object MapProviders {

    class Provider(val id: MapProviderType, val label: String, val create: (Context) -> MapHost)

    val all = listOf(
        Provider(MapProviderType.BAIDU, "Baidu Maps") { BaiduMapHost(com.baidu.mapapi.map.MapView(it)) },
        Provider(MapProviderType.AMAP, "AMap") { AMapHost(com.amap.api.maps.MapView(it)) },
        Provider(MapProviderType.GOOGLE, "Google Maps") { GoogleMapHost(com.google.android.gms.maps.MapView(it)) },
    )

    fun find(type: MapProviderType): Provider? = all.firstOrNull { it.id == type }
}

private class BaiduMapHost(override val view: com.baidu.mapapi.map.MapView) : MapHost {
    override fun showLocation(latitude: Double, longitude: Double, follow: Boolean) {
        view.showMyLocation(latitude, longitude)
        if (follow) view.moveCamera(latitude, longitude)
    }

    override fun onResume() = view.onResume()

    override fun onPause() = view.onPause()

    override fun onDestroy() = view.onDestroy()
}

private class AMapHost(override val view: com.amap.api.maps.MapView) : MapHost {
    init {
        view.onCreate(null)
    }

    override fun showLocation(latitude: Double, longitude: Double, follow: Boolean) {
        view.showMyLocation(latitude, longitude)
        if (follow) view.moveCamera(latitude, longitude)
    }

    override fun onResume() = view.onResume()

    override fun onPause() = view.onPause()

    override fun onDestroy() = view.onDestroy()
}

private class GoogleMapHost(override val view: com.google.android.gms.maps.MapView) : MapHost {
    init {
        view.onCreate(null)
    }

    override fun showLocation(latitude: Double, longitude: Double, follow: Boolean) {
        view.showMyLocation(latitude, longitude)
        if (follow) view.moveCamera(latitude, longitude)
    }

    override fun onResume() = view.onResume()

    override fun onPause() = view.onPause()

    override fun onDestroy() = view.onDestroy()
}
