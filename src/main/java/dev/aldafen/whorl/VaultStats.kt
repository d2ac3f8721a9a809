package dev.aldafen.whorl
