/*
 * A dialog with one list for audio tracks and one for subtitles, driven by a presenter that gets
 * option generators for both. The constructor inflates the layout and wires the close button.
 * onStart connects the presenter to the dispatcher and player of the controls' context provider,
 * then initializes it. onStop releases it again. The presenter fills the titles and lists through
 * the internal view methods, and a row click hands the chosen item back to it.
 */
package com.drabelix.player.controls

import android.app.Dialog
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.drabelix.player.base.PlayerControls

/**
 * Lets the user pick the audio and subtitles of the player of the controls that open it.
 */
open class AudioSubtitlesDialog(controls: View) : Dialog(controls.context), AudioSubtitlesDialogInternalView {
    /**
     * Looked up once from the controls view at construction, so the dialog keeps following that
     * container.
     */
    private val contextProvider = findPlayerUiContextProvider(controls)
    private val presenter = AudioSubtitlesDialogPresenter(
        this,
        CompleteAudioTrackOptionsGenerator(AudioTrackOptionsTranslatorAndroid(context)),
        CompleteTextTrackOptionsGenerator(context),
    )
    private val audioList: ListView
    private val textList: ListView

    init {
        setContentView(R.layout.player24i_audio_subtitles_dialog)
        // The layout must contain these ids; a missing view fails here with a null pointer
        // exception.
        audioList = findViewById<ListView>(R.id.player24i_audio_list)!!
        textList = findViewById<ListView>(R.id.player24i_text_list)!!
        findViewById<Button>(R.id.player24i_close)!!.setOnClickListener { presenter.onCloseClick() }
    }

    override fun onStart() {
        super.onStart()
        // When the provider is not a View, onStart returns here and the presenter gets neither
        // player nor initialize.
        presenter.actionDispatcher = getActionDispatcher(contextProvider as? View ?: return)
        // Only a provider that is also PlayerControls, such as PlayerControlsView, gives a player.
        presenter.player = (contextProvider as? PlayerControls)?.player
        presenter.initialize()
    }

    override fun onStop() {
        // Release runs before the base stop, while the dialog is still fully attached.
        presenter.release()
        super.onStop()
    }

    override fun setAudioTitle(title: String) {
        findViewById<TextView>(R.id.player24i_audio_title)!!.text = title
    }

    override fun setTextTitle(title: String) {
        findViewById<TextView>(R.id.player24i_text_title)!!.text = title
    }

    override fun setAudioTracks(items: List<TrackSelectionItem>) = setItems(audioList, items, presenter::onAudioClick)

    override fun setTextTracks(items: List<TrackSelectionItem>) = setItems(textList, items, presenter::onTextClick)

    private fun setItems(list: ListView, items: List<TrackSelectionItem>, onClick: (TrackSelectionItem) -> Unit) {
        // The adapter shows labels only; the item list stays in the click listener so a row maps
        // back to its track.
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_single_choice, items.map { it.label })
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Only the first checked item is marked; with none, the list shows no selection.
        items.indexOfFirst { it.checked }.takeIf { it >= 0 }?.let { list.setItemChecked(it, true) }
        // Positions match items because the adapter was built from the same list in the same
        // order.
        list.setOnItemClickListener { _, _, position, _ -> onClick(items[position]) }
    }

    override fun dismissDialog() = dismiss()
}
