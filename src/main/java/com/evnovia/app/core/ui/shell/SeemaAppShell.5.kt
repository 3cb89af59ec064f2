package com.evnovia.app.core.ui.shell
