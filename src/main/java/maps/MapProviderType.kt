package maps

/** The map SDKs the app can show. */
enum class MapProviderType { BAIDU, AMAP, GOOGLE }
