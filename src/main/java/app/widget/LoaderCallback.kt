package app.widget

interface LoaderCallback
