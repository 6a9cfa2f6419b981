package net.fenvebex.app

import androidx.appcompat.app.AppCompatActivity

/** Placeholder until branch main4 (issue 4) brings the main screen: AppUpdater's callers name this class. */
class MainActivity : AppCompatActivity()
