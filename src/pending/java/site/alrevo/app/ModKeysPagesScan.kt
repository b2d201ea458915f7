package site.alrevo.app

/** Scan an installed mod's folder. */
private fun scanMod(mod: ModStore.Installed): ModKeys.Scan = ModKeys.scan(mod.folder)
