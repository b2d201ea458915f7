/*
 * Shows which keyboard keys a script mod uses, and lets the player put a key on screen as a button
 * or have another key press it. ModKeysPage scans the mod's folder off the main thread and lists
 * the keys named in its settings, the keys the running engine saw its scripts check, and the keys
 * found in its code. Tapping any key pushes ModKeyActionsPage, which leads to ModButtonEditorPage
 * or ModKeyChooserPage. Changes are saved through ModButton and ModKeyRemap, and modKeysRevision's
 * counter, bumped by every ModButton.changed listener, rebuilds these pages through key(). All the
 * pages share one PanelStack, which is why the editor's Save pops two levels.
 */
package site.alrevo.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModKeysCheckedFooter() {
    MenuFooter(tr("Keys the mod checked since the game started."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModKeysCodeFooter() {
    MenuFooter(tr("Keys its code checks. Some only work inside its own menu."))
}

/**
 * Shown on the actions page between the on-screen rows and the remap rows.
 */
@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModKeysHoldFooter() {
    MenuFooter(tr("Touch and hold the button to hold the key. Move or resize it in Settings › Edit controls layout."))
}


/** Menu pages for script-mod key sources. */

private const val CODE_PREVIEW = 6

/** Key names as a row of key caps joined by "+". */
@Composable
fun KeyCaps(names:List<String>,selected:Boolean){
    // The cap fill and the cap text swap between MenuStyle.selected and MenuStyle.selectedText
    // with selection, so the caps contrast with the row in both states.
    Row(horizontalArrangement=Arrangement.spacedBy(4.dp),verticalAlignment=Alignment.CenterVertically){
        // A "+" goes before every key but the first, so [A, B, C] draws A + B + C.
        names.forEachIndexed{i,k->
            if(i>0) Label("+",MenuStyle.heading(15f,if(selected) MenuStyle.selectedText else MenuStyle.dimText))
            Box(Modifier.background(if(selected) MenuStyle.selectedText else MenuStyle.selected,RoundedCornerShape(3.dp))
                .padding(horizontal=6.dp,vertical=1.dp),contentAlignment=Alignment.TopStart){
                Label(MenuStyle.caps(k),MenuStyle.heading(15f,if(selected) MenuStyle.selected else MenuStyle.selectedText))
            }
        }
    }
}

@Composable private fun BindingRow(focus:MenuFocus,id:String,mod:String,b:ModKeys.Binding,onClick:()->Unit){
    // Notes collect one entry per remapped key, then one for an on-screen button if it exists.
    // They are joined with " · ", and no notes at all gives a null value.
    val notes=mutableListOf<String>()
    for(a in b.keys){                // keys remapped to be pressed with another key
        ModKeyRemap.key(mod,a)?.let{tr("{arg0} pressed with {arg1}",ModKeys.name(a),ModKeys.name(it)).let(notes::add)}
    }
    val shown=ModButton.button(mod,b.keys)
    // The when covers each ModButton.Show value. MODEL names the car the button was saved for.
    if(shown!=null) notes.add(when(shown.show){
        ModButton.Show.ALWAYS->tr("on screen")
        ModButton.Show.VEHICLE->tr("on screen in vehicles")
        ModButton.Show.MODEL->tr("on screen in the {arg0}",shown.modelName)
    })
    // Settings bindings show their title with key caps on the right. Code bindings show the key
    // names as the title and no caps.
    val fromSettings=b.source==ModKeys.Source.SETTINGS
    MenuRow(focus,id,title=if(fromSettings) ModKeys.title(b) else ModKeys.name(b.keys),
        value=notes.joinToString(" · ").ifEmpty{null},
        button=if(fromSettings) ({sel->KeyCaps(b.keys.map{ModKeys.name(it)},sel)}) else null,
        onClick=onClick)
}

/** Actions for one key source: put it on screen, remove its on-screen
    button, or press each of its keys with another key. */
@Composable private fun ModKeyActionsPage(host:SettingsHost,stack: PanelStack,mod:String,b:ModKeys.Binding){
    val focus=remember{MenuFocus{}}
    // Keyed on the revision, so saving or removing a button redraws the rows and reads existing
    // again.
    key(modKeysRevision()){
        val existing=ModButton.button(mod,b.keys)
        MenuList{
            item(key="screen"){
                // The editor is pushed onto this page's stack, and its Save pops both the editor
                // and this page.
                MenuRow(focus,"screen",title=tr(if(existing==null) "Put on screen…" else "Change its on-screen button…"),chevron=true,onClick={
                    stack.push(PanelPage(ModKeys.name(b.keys)){s->ModButtonEditorPage(host,s,mod,b)})
                })
            }
            // Remove deletes the button and leaves the page in one tap, without asking first.
            if(existing!=null) item(key="remove"){
                MenuRow(focus,"remove",title=tr("Remove from screen"),tone=Tone.PROBLEM,onClick={
                    ModButton.remove(existing); stack.pop()
                })
            }
            item{ModKeysHoldFooter()}
            // One remap row per key in the binding, so a two-key combination gives two rows.
            for(k in b.keys) item(key="remap$k"){
                val have=ModKeyRemap.key(mod,k)
                MenuRow(focus,"remap$k",title=if(have==null) tr("Press {arg0} with another key…",ModKeys.name(k)) else tr("Change the key that presses {arg0}…",ModKeys.name(k)),chevron=true,onClick={
                    stack.push(PanelPage(tr("Press {arg0} with",ModKeys.name(k))){s->ModKeyChooserPage(s,mod,k)})
                })
            }
        }
    }
}

/** Edits the on-screen button for a key source: when it shows and its icon. */
@Composable private fun ModButtonEditorPage(host:SettingsHost,stack: PanelStack,mod:String,b:ModKeys.Binding){
    val focus=remember{MenuFocus{}}
    // Read once when the page opens. It decides between Add and Save and seeds the draft.
    val existing=remember{ModButton.button(mod,b.keys)}
    val title=if(b.source==ModKeys.Source.SETTINGS) ModKeys.title(b) else ModKeys.name(b.keys)
    // The draft starts from the saved button, or from a new one with no symbol, the binding's
    // title and Show.ALWAYS. Edits change only this copy until Save.
    var button by remember{mutableStateOf(existing?:ModButton(mod,b.keys,"",title,ModButton.Show.ALWAYS))}
    var vehicle by remember{mutableStateOf<Pair<Int,String>?>(null)}
    LaunchedEffect(Unit){            // the car the player sits in, if any
        // Returns at once when no game is running. vehicle then stays null, and MODEL is offered
        // only for a button already saved that way.
        if(!host.engineRunning || !Engine.loaded) return@LaunchedEffect
        // Six control-hint ints are read for the current touch context, and ControlHints picks the
        // vehicle model out of them. A model of 0 ends the lookup.
        val hints=IntArray(6)
        Input.readControlHints(Input.currentTouchContext(),hints)
        val model=ControlHints(hints).vehicleModel
        if(model==0) return@LaunchedEffect
        // The hex string is a fallback label, so model 255 shows as 0x000000FF. It is replaced
        // when VehicleNames knows a name for the model.
        vehicle=model to String.format("0x%08X",model)
        VehicleNames.name(model)?.let{vehicle=model to it}
    }
    // MODEL is listed while in a car, or when the draft already uses it, so an existing car-only
    // button stays selectable.
    val shows=buildList{
        add(ModButton.Show.ALWAYS)
        add(ModButton.Show.VEHICLE)
        if(vehicle!=null || button.show==ModButton.Show.MODEL) add(ModButton.Show.MODEL)
    }
    MenuList{
        // Save writes through ModButton.save, logs the result and pops twice, past the actions
        // page back to the key list.
        item(key="save"){
            MenuRow(focus,"save",title=tr(if(existing==null) "Add" else "Save"),tone=Tone.ACTION,onClick={
                var out=button
                val v=vehicle
                // a car-only button takes the current car unless it was saved for another one
                if(out.show==ModButton.Show.MODEL && v!=null && (out.model==0 || out.model==v.first))
                    out=out.copy(model=v.first,modelName=v.second)
                ModButton.save(out)
                ModKeys.log("Mod keys: on-screen button ${out.id} (${out.show.raw}${if(out.show==ModButton.Show.MODEL) " "+out.modelName else ""}, ${out.symbol.ifEmpty{"key name"}})")
                stack.pop()
                stack.pop()
            })
        }
        menuHeader(tr("Shows"))
        for(show in shows) item(key="show:${show.raw}"){
            val label=when(show){
                ModButton.Show.ALWAYS->tr("Always")
                ModButton.Show.VEHICLE->tr("In any vehicle")
                ModButton.Show.MODEL->{
                    val v=vehicle
                    // a button saved for another car keeps that car's name
                    val name=if(button.show==ModButton.Show.MODEL && button.model!=0 && (v==null || button.model!=v.first)) button.modelName
                        else v?.second?:button.modelName
                    tr("Only in the {arg0}",name)
                }
            }
            // Picking MODEL while in a car stamps the current car into the draft. Outside a car
            // only the show changes, and any saved car stays.
            MenuRow(focus,"show:${show.raw}",title=label,selected=button.show==show,onClick={
                val v=vehicle
                button=if(show==ModButton.Show.MODEL && v!=null) button.copy(show=show,model=v.first,modelName=v.second)
                    else button.copy(show=show)
            })
        }
        item{MenuFooter(if(vehicle==null && button.show!=ModButton.Show.MODEL) tr("Get in a car to make a button for that car only. Buttons show while script mods run.")
            else tr("Buttons show while script mods run."))}
        menuHeader(tr("Icon"))
        for(symbol in ModButton.symbols) item(key="icon:$symbol"){
            // The empty symbol means the key name, drawn as text from the binding's last key. For
            // a two-key binding that is the second key's name. An unknown symbol falls back to
            // "?".
            val icon=if(symbol.isEmpty()) "text:"+ModKeys.name(b.keys.lastOrNull()?:0)
                else ModButton.symbolIcon[symbol]?:"text:?"
            MenuRow(focus,"icon:$symbol",title=if(symbol.isEmpty()) tr("Key name") else ModButton.symbolName(symbol),
                selected=button.symbol==symbol,onClick={button=button.copy(symbol=symbol)},
                button={sel->ModIcon(icon,sel)})
        }
        item{MenuFooter(tr("Key name shows the key itself instead of an icon."))}
    }
}

/** A button icon: "text:" entries draw their text, others the icon tinted like the row. */
@Composable private fun ModIcon(icon:String,selected:Boolean){
    val color=if(selected) MenuStyle.selectedText else MenuStyle.text
    if(icon.startsWith("text:")){
        Label(icon.removePrefix("text:"),MenuStyle.heading(17f,color))
        return
    }
    val context=LocalContext.current
    // The bitmap is loaded once per icon name. If ControlStyle has no icon for the name, nothing
    // is drawn.
    val bitmap=remember(icon){ControlStyle.icon(context,icon)?.asImageBitmap()}
    if(bitmap==null) return
    Image(bitmap,null,Modifier.size(22.dp),colorFilter=ColorFilter.tint(color))
}

/** Picks the key that presses [source] for the mod: its own key or one
    from the keyboard groups below. */
@Composable private fun ModKeyChooserPage(stack: PanelStack,mod:String,source:Int){
    val focus=remember{MenuFocus{}}
    // The current target is read once, when the page opens, to mark the selected row.
    val have=remember{ModKeyRemap.pressed(mod,source)}
    // Each band pairs a heading with key codes. ModKeys.name gives every row its label.
    val bands=listOf(
        tr("Letters") to ('A'.code..'Z'.code).toList(),
        tr("Numbers") to ('0'.code..'9'.code).toList(),
        tr("F keys") to (112..123).toList(),
        tr("Number pad") to (96..105).toList(),
        tr("Other keys") to listOf(0x25,0x26,0x27,0x28,0x0D,0x20,0x08,0x2D,0x2E,0x24,0x23,0x21,0x22))   // arrows, enter, space, backspace, insert, delete, home, end, page up, page down
    // Saves the mapping, runs every ModButton.changed listener so open pages rebuild, logs the
    // change and pops back to the actions page.
    fun chooseKey(target:Int){
        ModKeyRemap.set(mod,source,target)
        ModButton.changed.forEach{it()}
        ModKeys.log("Mod keys: $mod key $source pressed with $target")
        stack.pop()
    }
    MenuList{
        item(key="own"){
            // Picking the key itself stores a mapping from the key to itself, which marks this row
            // as selected next time.
            MenuRow(focus,"own",title=tr("{arg0} (its own key)",ModKeys.name(source)),selected=have==source,onClick={chooseKey(source)})
        }
        item{MenuFooter(tr("{arg0} reacts to the key you pick instead of {arg1}: from a keyboard, the Mod keys tray or an on-screen button. Applies right away.",mod,ModKeys.name(source)))}
        for((band,keys) in bands) {
            menuHeader(band)
            for(k in keys) item(key="k$k"){
                MenuRow(focus,"k$k",title=ModKeys.name(k),selected=have==k,onClick={chooseKey(k)})
            }
        }
    }
}

/** Every key a mod uses: from its settings, those checked while playing,
    then those found in its code, the last cut to [CODE_PREVIEW] until
    more are asked for. */
@Composable internal fun ModKeysPage(host:SettingsHost,stack: PanelStack,mod: ModStore.Installed){
    val focus=remember{MenuFocus{}}
    val scanning= remember{mutableStateOf<ModKeys.Scan?>(null)}
    val showAll= remember{mutableStateOf(false)}
    val revision=modKeysRevision()    // redraw as on-screen buttons change
    // The scan runs once on the IO dispatcher. Until it returns, scanning is null and the settings
    // section shows the loading row.
    LaunchedEffect(Unit){scanning.value= withContext(Dispatchers.IO){scanMod(mod)}}
    val scan=scanning.value
    val settings=scan?.bindings.orEmpty().filter{it.source==ModKeys.Source.SETTINGS}
    // Recomputed when the scan lands or a button changes, reading the engine's live key data each
    // time.
    val played=remember(scan,revision){
        if(scan==null) emptyList()
        else seenKeys(scan,settings)
    }
    // Logged once per scan result. The code count leaves out keys already listed as checked while
    // playing.
    LaunchedEffect(scan){
        if(scan!=null) ModKeys.log("Mod keys: ${mod.name}: ${settings.size} from its settings, ${scan.bindings.count{it.source==ModKeys.Source.CODE && it !in played}} in its code, ${played.size} checked while playing")
    }
    // Code keys equal to a played binding are left out, so a key never shows in both sections.
    val code=scan?.bindings.orEmpty().filter{it.source==ModKeys.Source.CODE && it !in played}
    val list=rememberLazyListState()
    // Rebuilds the list when on-screen buttons change, so each row's notes are current.
    key(revision){
        MenuList(state=list){
            menuHeader(tr("From its settings"))
            if(scan==null) item{
                MenuRow(focus,"loading",title=tr("Reading the mod…"),tone=Tone.DIM)
            } else if(settings.isEmpty()) item{
                MenuRow(focus,"none",title=tr("Its settings name no keys"),tone=Tone.DIM)
            } else settings.forEachIndexed{i,b->
                item(key="s$i"){
                    BindingRow(focus,"s$i",mod.name,b){openKeyPage(stack,host,mod,b)}
                }
            }
            item{MenuFooter(tr("Script mods are made for a PC keyboard. Tap a key to put it on screen as a button, or to press it with another key.")+
                (if(scan!=null && scan.everyKey) " "+tr("This mod also reads every key press, so it may use keys that aren't listed.") else ""))}
            if(played.isNotEmpty()){
                menuHeader(tr("Checked while playing"))
                played.forEachIndexed{i,b->
                    item(key="p$i"){
                        BindingRow(focus,"p$i",mod.name,b){openKeyPage(stack,host,mod,b)}
                    }
                }
                item{MenuFooter(tr("Read while playing, pings for more. Keys so fast they're off before a check are missed."))}
            }
            if(code.isNotEmpty()){
                menuHeader(tr("Found in its code"))
                // Example: with 10 code keys, 6 show with a "Show 4 more" row. Tapping that shows
                // all 10 for as long as this page stays.
                val shown=if(showAll.value) code else code.take(CODE_PREVIEW)
                shown.forEachIndexed{i,b->
                    item(key="c$i"){
                        BindingRow(focus,"c$i",mod.name,b){openKeyPage(stack,host,mod,b)}
                    }
                }
                if(shown.size<code.size) item(key="more"){
                    MenuRow(focus,"more",title=tr("Show {arg0} more",code.size-shown.size),tone=Tone.ACTION,onClick={showAll.value=true})
                }
                item{MenuFooter(tr("Read from its code: only a check run by the mod's key module is named, and only some kinds of it."))}
            }
        }
    }
}

private fun openKeyPage(stack: PanelStack,host: SettingsHost,installed: ModStore.Installed,b:ModKeys.Binding){
    // Settings keys show their title with the key names below it;
    // code keys show only the key names.
    val title=if(b.source==ModKeys.Source.SETTINGS) ModKeys.title(b) else ModKeys.name(b.keys)
    val subtitle=if(b.source==ModKeys.Source.SETTINGS) ModKeys.name(b.keys) else null
    stack.push(PanelPage(title,subtitle){s->ModKeyActionsPage(host,s,installed.name,b)})
}

/** Bumps whenever [ModButton.changed] fires. */
@Composable private fun modKeysRevision():Int{
    // Each caller gets its own tick. The listener is added once per call site and handed to
    // ModKeysRevisionOnDispose as the effect's disposal result.
    val tick=remember{mutableIntStateOf(0)}
    DisposableEffect(Unit){
        val bump={tick.intValue=tick.intValue+1}
        ModButton.changed.add(bump)
        ModKeysRevisionOnDispose(bump)
    }
    // Reading intValue here subscribes the calling composable, so it recomposes on every bump.
    return tick.intValue
}

/** Keys the mod's scripts have checked in the running engine's key module
    that its settings don't already name; empty while the engine isn't
    loaded or no script reports its keys. */
private fun seenKeys(scan:ModKeys.Scan,settings:List<ModKeys.Binding>):List<ModKeys.Binding>{
    if(!Engine.loaded) return emptyList()
    val seen=BooleanArray(256)
    val out=ByteArray(257)
    var any=false
    // Input.asiModuleKeys fills out for one script. Only scripts for which it returns true mark
    // keys and count as reporting.
    for(script in scan.scripts) if(Input.asiModuleKeys(script,out)){
        for(off in 0..255) if(out[off]!=0.toByte()) seen[off]=true
        any=true
    }
    if(!any) return emptyList()
    val named=settings.flatMap{it.keys}.toSet()
    // Only codes 7 through 255 become rows, each a single-key CODE binding, in ascending order and
    // without any key the settings already name.
    return (7..255).filter{seen[it] && it !in named}.map{ModKeys.Binding(listOf(it),ModKeys.Source.CODE)}
}


/** Scan an installed mod's folder. */
private fun scanMod(mod: ModStore.Installed): ModKeys.Scan = ModKeys.scan(mod.folder)
